/* Stand-in for AppIntro's slide policy (see AppIntro): a slide that can stop "next". */
package com.github.paolorotolo.appintro;

public interface ISlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
