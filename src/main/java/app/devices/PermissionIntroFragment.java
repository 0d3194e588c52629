/*
 * An intro slide that holds the user back until the first attempt to move on. That attempt
 * requests the exact-alarm permission through MainActivity and marks the policy met, so the next
 * attempt goes through whatever the answer.
 */
package app.devices;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.MainActivity;

public class PermissionIntroFragment extends AppIntroBaseFragment implements ISlidePolicy {

    public boolean policyRespected;

    @Override
    public final int getLayoutId() {
        return R.layout.appintro_fragment_intro;
    }

    @Override
    public final boolean isPolicyRespected() {
        return policyRespected;
    }

    @Override
    public final void onUserIllegallyRequestedNextPage() {
        MainActivity.requestExactAlarmPermission(requireActivity());
        policyRespected = true;
    }
}
