package com.dallanix.shwordrest;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

// Play 인앱 업데이트 확인. 즉시 업데이트가 가능하거나 이미 진행 중이면 그 화면을 띄운다.
// Play 스토어가 없거나 실패하면 아무 일도 하지 않는다(게임은 그대로).
final class UpdateCheck {
    private static final int REQUEST_UPDATE = 7001;
    /**
     * Null means the Play Store's manager from AppUpdateManagerFactory; the launcher and the tests
     * hand in the library's FakeAppUpdateManager here.
     */
    static AppUpdateManager manager;

    private UpdateCheck() {}

    static void check(Activity activity) {
        try {
            AppUpdateManager m = manager != null ? manager : AppUpdateManagerFactory.create(activity);
            m.getAppUpdateInfo().addOnSuccessListener(info -> {
                int a = info.updateAvailability();
                boolean start = (a == UpdateAvailability.UPDATE_AVAILABLE
                                 && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                    || a == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
                if (!start) return;
                try {
                    m.startUpdateFlowForResult(info, activity,
                        AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQUEST_UPDATE);
                } catch (Exception e) { /* 업데이트 화면 실패 → 게임 계속 */ }
            });
        } catch (Exception | Error e) { /* Play 스토어 없음 → 게임 계속 */ }
    }
}
