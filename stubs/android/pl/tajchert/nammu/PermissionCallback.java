// Stand-in for Nammu's permission callback (the library is not served): written from the app's use.
package pl.tajchert.nammu;

public interface PermissionCallback {

    void permissionGranted();

    void permissionRefused();
}
