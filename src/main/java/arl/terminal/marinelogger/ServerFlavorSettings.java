package arl.terminal.marinelogger;

/**
 * Base of the flavour settings. FlavorSettings holds every name, path and link of this flavour
 * and calls nothing here, so this part adds no members.
 */
public class ServerFlavorSettings {
}
