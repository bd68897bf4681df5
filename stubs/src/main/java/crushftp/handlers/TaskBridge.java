/*
 * Stand-in for the host server's TaskBridge: the host would send the plug-in's alert to its
 * administrators; this prints it.
 */
package crushftp.handlers;

import java.util.Properties;

public class TaskBridge {

    public TaskBridge() {
    }

    public void runPluginMessageAlert(String message, Properties info) {
        System.out.println("TaskBridge alert: " + message);
    }
}
