// Stand-in for EasyImage's callback base class (the library is not served): written from the
// app's use. Cancelling needs no handling unless a subclass wants it.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onCanceled(EasyImage.ImageSource source) {
    }
}
