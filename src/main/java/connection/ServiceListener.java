package connection;

import com.talrobex.mijiabt.service.MyService;

/**
 * Told by ServiceConnector when MyService is bound and when the binding is lost.
 */
public interface ServiceListener {
    void onConnected(MyService service);

    void onDisconnected();
}
