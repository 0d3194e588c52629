package callbacks;

import java.util.HashMap;

/**
 * Single-method callback that receives an id and a raw HashMap of result info.
 */
public interface ResultCallback {

    /**
     * @param id The id
     * @param info The result info
     */
    void onResult(String id, HashMap info);
}
