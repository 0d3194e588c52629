package app.ble2;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.u3b5_2;

public final class DeviceViewModel extends AndroidViewModel {
    public final u3b5_2<Boolean> loading = new u3b5_2<>();
    public final u3b5_2<Boolean> connected = new u3b5_2<>();

    public DeviceViewModel(Application app) {
        super(app);
        new u3b5_2<>();
        u3b5_2<Boolean> loadingData = this.loading;
        Boolean bool = Boolean.FALSE;
        loadingData.㼵(bool);
        this.connected.㼵(bool);
        new u3b5_2<>().㼵(bool);
    }
}
