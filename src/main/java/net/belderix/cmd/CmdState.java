/*
 * Shared flags linking executePost's upload loop with its timeout thread.
 */
package net.belderix.cmd;

public class CmdState {
    public static boolean postActive;
    public static Thread timeoutThread;
}
