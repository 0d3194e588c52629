package app.alert;

import app.model.AlertType;

/**
 * One alert channel (notification, e-mail, SMS, Pushover, Pushbullet): sends the message of an
 * alert of the given type.
 */
public interface AlertCallback {
    void onAlert(AlertType type, String message);
}
