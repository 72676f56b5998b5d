package com.mob.analysdk;

import com.mob.game.GameUserEvent;
import com.mob.game.PayEvent;
import com.mob.game.RoleEvent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * AnalySDK实现大数据分析功能，支持级别为方法。包括用户信息、应用自定义事件和用户行为事件的产生、保存和上传。
 */
public class AnalySDK {
    /**
     * The single AnalyticsCore behind every static entry point. It is created at class load and
     * re-created by ensureInstance while it is null or has no handler, as when the class loaded
     * before the Application existed.
     */
    private static AnalyticsCore instance;
    public static String sdkTag = "ANALYSDK";
    public static final String SDK_VERSION_NAME = "1.1.1";
    public static final int SDK_VERSION_CODE;
    public static boolean initSDK;

    static {
        // Builds the version code by weighting each dotted part by 100, so "1.1.1" gives 10101.
        // Each part must stay below 100 or two versions can produce the same code.
        int code = 0;
        for(String s : SDK_VERSION_NAME.split("\\.")) {
            code = code * 100 + Integer.parseInt(s);
        }
        SDK_VERSION_CODE = code;
        // The core, and with it the background handler, is started when the class loads rather
        // than on the first tracking call.
        ensureInstance();
    }
    /**
     * Synchronized so that concurrent first callers create exactly one core. initSDK is set before
     * the constructor runs.
     */
    private static synchronized void ensureInstance() {
        if (instance == null || instance.handler == null) {
            initSDK = true;
            instance = new AnalyticsCore();
        }
    }
    /**
     * 在线设置SDK的坐标信息
     */
    public synchronized static void setLocation(final double latitude, final double longitude) {
        // Every entry point calls this guard before it touches the instance.
        ensureInstance();
        instance.setLocation(latitude, longitude);
    }
    /**
     * 追踪自定义事件
     *
     * @param eventName 事件名，不能为空
     */
    public synchronized static void trackEvent(final String eventName) {
        // Passes an empty map so the event always carries an args object, never null.
        trackEvent(eventName, new HashMap<String, Object>());
    }
    /**
     * 追踪自定义事件
     *
     * @param eventName 事件名，不能为空
     * @param args 事件参数
     */
    public synchronized static void trackEvent(final String eventName, final HashMap<String, Object> args) {
        ensureInstance();
        instance.trackEvent(eventName, args);
    }
    /**
     * 追踪自定义事件
     *
     * @param eventName 事件名，不能为空
     * @param args 事件参数
     */
    public synchronized static void trackEvent(final String eventName, final JSONObject args) {
        ensureInstance();
        instance.trackJsonEvent(eventName, args);
    }
    /**
     * 设置用户信息
     * @param userId 用户id，不能为空
     * @param userInfo 用户信息，不能为空
     */
    public synchronized static void identifyUser(String userId, User userInfo) {
        ensureInstance();
        instance.identifyUser(userId, userInfo);
    }
    /**
     * 追踪支付事件
     * @param payEvent 事件参数
     */
    public synchronized static void trackPayEvent(PayEvent payEvent) {
        ensureInstance();
        instance.trackPay(payEvent);

    }
    /**
     * 用户注册时调用
     * @param userEvent 用户注册信息
     */
    public synchronized static void userRegist(GameUserEvent userEvent) {
        ensureInstance();
        instance.userRegist(userEvent);
    }
    /**
     * 用户登录时调用
     * @param userEvent 用户登录信息
     */
    public synchronized static void userLogin(GameUserEvent userEvent) {
        ensureInstance();
        instance.userLogin(userEvent);
    }
    /**
     * 用户信息更新时调用
     * @param userEvent 用户信息
     */
    public synchronized static void userUpdate(GameUserEvent userEvent) {
        ensureInstance();
        instance.userUpdate(userEvent);
    }


    /**
     * 创建角色时调用
     * @param roleEvent 创建角色信息
     */
    public synchronized static void roleCreate(RoleEvent roleEvent) {
        ensureInstance();
        instance.roleCreate(roleEvent);
    }

    /**
     * 角色登录时调用
     * @param roleEvent 角色登录信息
     */
    public synchronized static void roleLogin(RoleEvent roleEvent) {
        ensureInstance();
        instance.roleLogin(roleEvent);
    }

    /**
     * 角色信息更新时调用
     * @param roleEvent 角色信息
     */
    public synchronized static void roleUpdate(RoleEvent roleEvent) {
        ensureInstance();
        instance.roleUpdate(roleEvent);
    }

    /**
     * 开始事件分析
     * @param eventName 事件名称
     * @param args 事件参数
     */
    public synchronized static void behaviorStart(final String eventName,
                                                  final HashMap<String, Object> args) {
        ensureInstance();
        // Passes a null tag, so this start can only be paired by a behaviorEnd that also gives a
        // null tag.
        instance.behaviorStart(eventName, null, args);
    }

    /**
     * 结束事件分析
     * @param eventName 事件名称
     * @param args 事件参数
     */
    public synchronized static void behaviorEnd(final String eventName,
                                                final HashMap<String, Object> args) {
        ensureInstance();
        instance.behaviorEnd(eventName, null, args);
    }

    /**
     * 开始事件分析
     * @param eventName 事件名称
     * @param eventTag 事件标记（多次触发同一事件，标记每一次事件）
     * @param args 事件参数
     */
    public synchronized static void behaviorStart(final String eventName,
                                                  final String eventTag,
                                                  final HashMap<String, Object> args) {
        ensureInstance();
        // The later behaviorEnd must use the same name and tag, or no start record will match.
        instance.behaviorStart(eventName, eventTag, args);
    }

    /**
     * 结束事件分析
     * @param eventName 事件名称
     * @param eventTag 事件标记（多次触发同一事件，标记每一次事件）
     * @param args 事件参数
     */
    public synchronized static void behaviorEnd(final String eventName,
                                                final String eventTag,
                                                final HashMap<String, Object> args) {
        ensureInstance();

        instance.behaviorEnd(eventName, eventTag, args);
    }

}
