/*
 * Static bridge between the game and the TapTap SDK for login, license and DLC checks, and
 * compliance. Calls start SDK work and return at once, and SDK callbacks later write results into
 * static status fields that the game polls through getters. init must run first, because it stores
 * the activity that several later calls pass to the SDK. logoStatus and doStatus are
 * read-and-reset, while findStatus and buyStatus keep their last value.
 */
package ralvilin.com.taptoifaction;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.license.TapTapDLCCallback;
import com.taptap.sdk.license.TapTapLicense;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TapModule {
    /**
     * Filled by getAccount or a successful login; the string getters return an empty string while
     * it is null.
     */
    private static TapTapAccount account = null;

    private static int logoStatus = 0;
    private static int doStatus = 0;
    /**
     * Set only through setGameStatus; a value of 0 lets compliance code 1001 launch the TapTap
     * app.
     */
    private static int gameStatus = 0;
    private static Activity mainActivity = null;

    public static void checkLicense() {
        TapTapLicense.checkLicense(mainActivity);
    }


    public static void init(Activity activity, String tapClientID, String tapClientToken, boolean isDebug) {
        mainActivity = activity;
        final TapTapSdkOptions options = new TapTapSdkOptions(tapClientID, tapClientToken, 0);
        options.setEnableLog(isDebug);  //开启日志
        //开启防沉迷
        TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(false, true);
        TapTapSdk.init(activity, options, complianceOptions);

        // -10 marks that no DLC query or purchase result has arrived since init.
        findStatus = -10;
        buyStatus = -10;
    }

    /**
     * Refreshes the cached account from the SDK and reports whether one is signed in; the string
     * getters read this cached value.
     */
    public static boolean getAccount() {
        account = TapTapLogin.getCurrentTapAccount();
        if (account == null) {
            return false;
        } else {
            return true;
        }
    }

    private static int findStatus;
    private static int buyStatus;

    /**
     * Registers a fresh DLC callback on each call, then queries just the one item id; results
     * arrive later in the callbacks, so getFindStatus must be polled.
     */
    public static void getBuyStatus(String shopName) {
        TapTapLicense.registerDLCCallback(
                new TapTapDLCCallback() {
                    @Override
                    public void onQueryResult(int i, HashMap<String, Integer> map) {
                        // Code 0 sets 1 if any map value is 1, else 0; for example {a=0, b=1}
                        // gives 1. Codes 1, 2 and 80000 map to their negatives, and any other code
                        // leaves the previous value.
                        if (i == 0){
                            findStatus = 0;    //no shop item
                            if (map != null){
                                for(Map.Entry<String, Integer> entry:map.entrySet()){
                                    if (entry.getValue() == 1){
                                        findStatus  = 1;
                                    }
                                }
                            }
                        } else if (i == 1) {
                            findStatus = -1;
                        } else if (i == 2){
                            findStatus = -2;
                        } else if (i == 80000){
                            findStatus = -80000;
                        }
                    }

                    @Override
                    public void onPurchaseResult(String s, int i) {
                        buyStatus = i;
                    }
                }
        );
        List<String> lcIDList = new ArrayList<>();
        lcIDList.add(shopName);
        TapTapLicense.queryDLC(mainActivity, lcIDList);
    }

    /**
     * Purchase results reach buyStatus only through the callback registered by
     * getBuyStatus(String).
     */
    public static void buyGame(String gameID) {
        TapTapLicense.purchaseDLC(mainActivity, gameID);
    }

    public static int getFindStatus(){
        return findStatus;
    }

    public static int getBuyStatus(){
        return buyStatus;
    }

    /**
     * The parameter shadows the static activity field; LoginCb later uses the static field for
     * compliance startup.
     */
    public static void login(Activity mainActivity) {
        String[] SCOPE_DEFAULT = new String[]{"public_profile"};
        TapTapLogin.loginWithScopes(mainActivity, SCOPE_DEFAULT, new LoginCb());
    }

    public static String getName() {
        if (account == null) {
            return "";
        }
        return account.getName();
    }

    public static String getOpenID() {
        if (account == null) {
            return "";
        }
        return account.getOpenId();
    }

    public static String getEmail() {
        if (account == null) {
            return "";
        }
        return account.getEmail();
    }

    public static String getAvatar() {
        if (account == null) {
            return "";
        }
        return account.getAvatar();
    }

    public static String getUnionId() {
        if (account == null) {
            return "";
        }
        return account.getUnionId();
    }

    /**
     * Read-and-reset: if the callback stored 32, the first call returns 32 and the next returns 0
     * until a new result arrives.
     */
    public static int getLogoStatus() {
        int temp = logoStatus;
        logoStatus = 0;
        return temp;
    }

    public static int getDoStatus() {
        int temp = doStatus;
        doStatus = 0;
        return temp;
    }

    /**
     * The cached account is not cleared here, so the string getters keep returning the old values
     * until getAccount runs again.
     */
    public static void logout() {
        TapTapLogin.logout();
        TapTapCompliance.exit();
    }

    public static void registerCompliance() {
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ?> data) {
                // Code 500 sets doStatus to 1 and picks logoStatus: age range -1 gives 31, 0 or 1
                // gives 32, else no remaining time gives 33, otherwise 1; age 2 with 0 time left
                // gives 33.
                switch (code) {

                    case 500: {
                        doStatus = 1;
                        int ageRange = getAgeRange();
                        int remainTime = getRemainingTime();
                        if (ageRange == -1) {
                            logoStatus = 31;
                        } else if (ageRange == 0 || ageRange == 1) {
                            logoStatus = 32;
                        } else if (remainTime <= 0) {
                            logoStatus = 33;
                        } else {
                            logoStatus = 1;
                        }
                        break;
                    }

                    case 1000: {
                        doStatus = 10;
                        break;
                    }

                    case 1001: {
                        doStatus = 20;
                        // The TapTap app is launched only while gameStatus is 0; any other value
                        // set through setGameStatus suppresses it.
                        if (gameStatus == 0) {
                            LaunchAppByPackageName(mainActivity, "com.taptap");
                        }
                        break;
                    }
                    case 1030: {
                        doStatus = 30;
                        logoStatus = 35;
                        break;
                    }
                    case 1050: {
                        doStatus = 40;
                        logoStatus = 33;
                        break;
                    }
                    case 1100: {
                        doStatus = 50;
                        logoStatus = 32;
                        break;
                    }
                    case 1200: {
                        doStatus = 60;
                        logoStatus = 20;
                        break;
                    }
                    // Unlisted codes set logoStatus to 20, the same value as a failed login, and
                    // leave doStatus unchanged.
                    default: {
                        logoStatus = 20;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Returns true only when a launch intent exists and startActivity does not throw; otherwise a
     * long toast is shown and false is returned.
     */
    public static boolean LaunchAppByPackageName(Activity context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent it = packageManager.getLaunchIntentForPackage(packageName);
            if (it != null) {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(it);
                return true;
            } else {
                Toast.makeText(context, "未找到应用", Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {
            Toast.makeText(context, "启动应用失败", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static int getAgeRange() {
        return TapTapCompliance.getAgeRange();    //判断年龄
    }

    public static int getRemainingTime() {
        return TapTapCompliance.getRemainingTime();   //剩余可用时间
    }

    public static void setGameStatus(int type) {
        gameStatus = type;
    }

    /**
     * On success the account is cached, compliance starts with its union id, and only then is the
     * compliance callback registered; cancel and failure report 10 and 20 through logoStatus.
     */
    private final static class LoginCb implements TapTapCallback<TapTapAccount> {
        @Override
        public void onSuccess(TapTapAccount result) {
            account = result;
            String unionID = account.getUnionId();
            TapTapCompliance.startup(mainActivity, unionID);
            registerCompliance();
        }

        @Override
        public void onCancel() {
            logoStatus = 10;
        }

        @Override
        public void onFail(TapTapException exception) {
            logoStatus = 20;
        }
    }
}
