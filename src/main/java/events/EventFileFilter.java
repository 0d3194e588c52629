package events;

import java.io.File;
import java.io.FilenameFilter;

public final class EventFileFilter implements FilenameFilter {

  public final int mode;

  public EventFileFilter(final int mode) {
    this.mode = mode;
  }

  @Override
  public final boolean accept(final File file, final String name) {
    // Mode 0 rejects names ending in '_'; any other mode accepts every name with the "event"
    // prefix.
    switch (this.mode) {
    case 0:

      // all event files have "event" prefix and do not have '_' suffix
      return name.startsWith("event") && !name.endsWith("_");
    default:
      return name.startsWith("event");
    }

  }
}
