/*
 * Gives page JavaScript, through its @JavascriptInterface methods, a way to call back into the
 * SDK. Java code stores the order in the static pay fields before the pay page opens, and the page
 * reads it back through getPayParams. Calls from the page are forwarded to the listeners or the
 * login fragment set on this bridge. Each forwarding method needs its target to be set before the
 * page calls it.
 */
package com.brivovex.sdk.union.ui.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.brivovex.sdk.union.ui.LoginWebFragment;

/**
 * The pages' "android" interface. The pay state is static, so the pay page and the pay flow see
 * the same order whichever bridge they hold.
 */
public class JsBridge {

    /**
     * Keeps its value until the next setPayParams call, so a later pay page reads the last order
     * stored.
     */
    private static String payParams;
    private static String transactionId;
    private static String payType;
    private static float totalFee;

    /**
     * These three are per bridge, unlike the pay state. Each bridge must be given the targets its
     * page will call.
     */
    private PageLoadListener quitInterface;
    private PayResultListener webPayInterface;
    private LoginWebFragment webLoginFragment;

    public interface PageLoadListener {
        void onQuit();

        void onBackToGame();

        void onBackToLastPage();

        void showPayQuitDialog();
    }

    public interface PayResultListener {
        void invokePay(int payWay, String orderParams);

        void onPayResult(int state);
    }

    public static void setPayParams(String params) {
        payParams = params;
    }

    public static void setTransactionId(String id) {
        transactionId = id;
    }

    public static String getTransactionId() {
        return transactionId;
    }

    public static void setPayType(String type) {
        payType = type;
    }

    public static String getPayType() {
        return payType;
    }

    public static void setTotalFee(float fee) {
        totalFee = fee;
    }

    public static float getTotalFee() {
        return totalFee;
    }

    public void setQuitInterface(PageLoadListener listener) {
        quitInterface = listener;
    }

    public void setWebPayInterface(PayResultListener listener) {
        webPayInterface = listener;
    }

    public void setWebLoginFragment(LoginWebFragment fragment) {
        webLoginFragment = fragment;
    }

    /** The login page hands back its result; the fragment works on the main thread. */
    @JavascriptInterface
    public void onLoginResult(final String data) {
        // WebView runs JavascriptInterface methods on its own background thread. Posting to the
        // main looper moves handleLoginResult onto the UI thread, after this call has already
        // returned to the page.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webLoginFragment.handleLoginResult(data);
            }
        });
    }

    /** The pay page reads back the order it was opened for. */
    @JavascriptInterface
    public String getPayParams() {
        return payParams;
    }

    @JavascriptInterface
    public void invokePay(int payWay, String orderParams) {
        // Unlike onLoginResult, this is not posted, so the listener runs on the WebView's bridge
        // thread.
        webPayInterface.invokePay(payWay, orderParams);
    }

    @JavascriptInterface
    public void onPayResult(int state) {
        webPayInterface.onPayResult(state);
    }

    @JavascriptInterface
    public void onQuit() {
        quitInterface.onQuit();
    }

    @JavascriptInterface
    public void onBackToGame() {
        quitInterface.onBackToGame();
    }

    @JavascriptInterface
    public void onBackToLastPage() {
        quitInterface.onBackToLastPage();
    }

    @JavascriptInterface
    public void showPayQuitDialog() {
        quitInterface.showPayQuitDialog();
    }
}
