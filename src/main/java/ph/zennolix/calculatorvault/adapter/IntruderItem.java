/*
 * Holds one captured intruder photo: its file path, capture time text and the locked app's name.
 */
package ph.zennolix.calculatorvault.adapter;

public class IntruderItem {
    String path;
    String appName;
    String time;
    public IntruderItem(String path, String time, String appName){
        this.path =  path;
        this.appName = appName;
        this.time = time;
    }
}
