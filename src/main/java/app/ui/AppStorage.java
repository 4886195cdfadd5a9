/*
 * Holds the app's external-storage files directory, resolved once when the class loads.
 */
package app.ui;

import android.os.Environment;

public class AppStorage
{
  public static final String filesPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Android/data/com.pririvio.presentation/files";

}
