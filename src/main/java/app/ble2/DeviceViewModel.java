/*
 * Holds two Boolean LiveData flags, loading and connected, each posted false at construction.
 */
package app.ble2;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public final class DeviceViewModel extends AndroidViewModel {
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    public final MutableLiveData<Boolean> connected = new MutableLiveData<>();

    public DeviceViewModel(Application app) {
        super(app);
        new MutableLiveData<>();
        MutableLiveData<Boolean> loadingData = this.loading;
        Boolean bool = Boolean.FALSE;
        // postValue hands the value to the main thread, so a getValue before the main looper runs
        // still returns null.
        loadingData.postValue(bool);
        this.connected.postValue(bool);
        new MutableLiveData<>().postValue(bool);
    }
}
