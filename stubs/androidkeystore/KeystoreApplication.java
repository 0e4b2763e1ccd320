// Stand-in for the device starting an app: installs the AndroidKeyStore stand-in, as Android does
// in every app process. Named in robolectric.properties (see README).
package androidkeystore;

import android.app.Application;

public class KeystoreApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
    }
}
