/*
 * Creates scheduler instances lazily through holder classes and registers a supplier for each with
 * SchedulerPlugins when this class is initialized, keeping the computation and new-thread results
 * as constants.
 */
package schedulers;

import io.reactivex.internal.schedulers.u13f3_2;
import io.reactivex.internal.schedulers.u2cad_2;
import io.reactivex.internal.schedulers.u34f0_2;
import io.reactivex.internal.schedulers.u35c9_2;
import io.reactivex.internal.schedulers.u802_2;
import java.util.concurrent.Callable;
import plugins.SchedulerPlugins;
import reactive.Schedulers;

public final class SchedulerSuppliers {

  public static final Schedulers COMPUTATION;
  public static final Schedulers NEW_THREAD;
  public static final class ComputationCallable implements Callable {
    @Override
    public final Object call() throws Exception {
      return ComputationHolder.INSTANCE;
    }
  }
  /**
   * Holder idiom: INSTANCE is built when this holder class is first initialized, which is the
   * first time the matching call() runs, not when SchedulerSuppliers loads.
   */
  public static final class ComputationHolder {
    public static final u2cad_2 INSTANCE = new u2cad_2();
  }
  public static final class IoCallable implements Callable {
    @Override
    public final Object call() throws Exception {
      return IoHolder.INSTANCE;
    }
  }
  public static final class IoHolder {
    public static final u13f3_2 INSTANCE = new u13f3_2();
  }
  public static final class NewThreadCallable implements Callable {
    @Override
    public final Object call() throws Exception {
      return NewThreadHolder.INSTANCE;
    }
  }
  public static final class NewThreadHolder {
    public static final u802_2 INSTANCE = new u802_2();
  }

  public static final class SingleCallable implements Callable {
    @Override
    public final Object call() throws Exception {
      return SingleHolder.INSTANCE;
    }
  }
  public static final class SingleHolder {
    public static final u34f0_2 INSTANCE = new u34f0_2();
  }

  static {
    // The io and single results are discarded; only computation and new-thread are stored. The
    // statements below set the order in which suppliers reach SchedulerPlugins.
    SchedulerPlugins.initScheduler(new IoCallable());
    COMPUTATION = SchedulerPlugins.initScheduler(new ComputationCallable());
    NEW_THREAD = SchedulerPlugins.initScheduler(new NewThreadCallable());
    // read only so that the scheduler class gets initialized
    int initMarker = u35c9_2.ⲭ;
    SchedulerPlugins.initScheduler(new SingleCallable());
  }
}
