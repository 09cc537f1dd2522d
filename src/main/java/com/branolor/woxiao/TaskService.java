/*
 * Fetches the signed-in user's subscription-account packages from the server, stores them in the
 * local database and refreshes one chat-list entry that previews them. onHandleIntent reads the
 * user id and starts an asynchronous request. formateEntity parses the response and handles each
 * package: it fetches the account's base info when that is not stored yet, and merges the package
 * into the stored one. It then asks the server to delete the downloaded messages and writes the
 * chat row. Base-info responses go through formateBaseEntity into an insert or an update, and both
 * parsing paths share the Gson field.
 */
package com.branolor.woxiao;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.Chat_ListEntity;
import com.branolor.woxiao.entity.subscription.ArticlePackageEntity;
import com.branolor.woxiao.entity.subscription.SubScriptionEntity;
import com.branolor.woxiao.entity.subscription.SubscriptionPackageEntity;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.util.DateUtils;
import com.branolor.woxiao.util.okhttp.OkHttpClientManager;

import java.util.Date;
import java.util.List;

/**
 * 后台任务服务：同步订阅号信息
 */
public class TaskService extends IntentService {


    /**
     * Created anew for each handled intent, before its request starts; the callbacks of that
     * request parse with it.
     */
    private Gson gson;

    public TaskService() {
        super("TaskService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 此方法在后台线程执行
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            gson = new Gson();
            // A missing extra gives 0, which getMpInfo treats as no user and sends nothing.
            int userId = intent.getIntExtra("userId", 0);
            Log.i("LoginMan", userId + "");
            getMpInfo(userId);
        }
    }

    /**
     * 下载订阅号订阅信息
     */
    private void getMpInfo(final int userId) {
        if (userId > 0) {
            String mpUrl = Constants.MP_URL + "?t=3&uid=" + userId + "&ut=0";
            // The request is asynchronous, so parsing runs later in the callback, not during
            // onHandleIntent; failures are only printed.
            OkHttpClientManager.getAsyn(mpUrl, new OkHttpClientManager.ResultCallback<String>() {

                @Override
                public void onError(Request request, Exception e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(String response) {
                    // Skips a null or empty body and the literal text null in any letter case,
                    // such as "NULL", so Gson never gets an empty document here.
                    if (response != null && !"".equals(response) && !TextUtils.isEmpty(response) && !"null".equals(response.toLowerCase())) {
                        formateEntity(response, userId);
                    }
                }
            });
        }
    }

    /**
     * 格式化最新信息
     */
    private void formateEntity(String response, final int userId) {
        try {
            // The body must be a JSON array of packages; anything else throws and the catch below
            // stops the sync there, so packages already saved stay but the delete request and chat
            // row are skipped.
            List<SubscriptionPackageEntity> entityList = gson.fromJson(response, new TypeToken<List<SubscriptionPackageEntity>>() {
            }.getType());
            for (SubscriptionPackageEntity entity : entityList) {
                SubScriptionEntity subScriptionEntity = WoXiaoDbHelper.getInstance(MyApp.getInstance()).getSubscription(userId, 0, entity.getSubscriptionID());
                if (subScriptionEntity == null) {
                    // Started asynchronously and not awaited, so the account may still be missing
                    // when addChatList reads it just below.
                    getBaseSubInfo(entity.getSubscriptionID());
                }
                saveSubMessages(entity);
            }
            // Sent only after the loop has saved every package in the list, so server copies are
            // removed once the local writes have run.
            delSubInfo();
            // Only the first package of the list feeds the chat row; an empty list makes get(0)
            // throw, and the catch leaves the chat list unchanged.
            addChatList(userId, entityList.get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("LoginMan",response);
    }

    /**
     * 将订阅号信息添加到消息列表
     */
    private void addChatList(int userId, SubscriptionPackageEntity entity) {
        // The row uses the user id as both owner and target with type 5, the same values passed to
        // CheckChat_List below, so a later sync finds this row through that check and updates it.
        Chat_ListEntity chat_listEntity = new Chat_ListEntity();
        chat_listEntity.setHaveNew(1);
        chat_listEntity.setOwn_User_ID(userId);
        chat_listEntity.setTarget_User_ID(userId);
        chat_listEntity.setTargetType(5);
        SubScriptionEntity subScription = WoXiaoDbHelper.getInstance(MyApp.getInstance()).getSubscription(userId, 0, entity.getSubscriptionID());
        if (subScription != null) {
            // The preview takes the first article of the last package, and the times below come
            // from the same package.
            chat_listEntity.setPreviewMSG(subScription.getName() + ":" + entity.getPackages().get(entity.getPackages().size() - 1).getArticles().get(0).getTitle().trim());
        } else {
            chat_listEntity.setPreviewMSG(entity.getPackages().get(entity.getPackages().size() - 1).getArticles().get(0).getTitle().trim());
        }
        // Both time fields come from the last package's publishTime string; sDate2 holds it parsed
        // as yyyy-MM-dd HH:mm:ss into epoch milliseconds.
        chat_listEntity.setLastDateTime(entity.getPackages().get(entity.getPackages().size() - 1).getPublishTime());
        chat_listEntity.setsDate2(DateUtils.getStringToDate(entity.getPackages().get(entity.getPackages().size() - 1).getPublishTime(), "yyyy-MM-dd HH:mm:ss").getTime());
        if (WoXiaoDbHelper.getInstance(MyApp.getInstance()).CheckChat_List(userId, userId, 5) > 0) {
            WoXiaoDbHelper.getInstance(MyApp.getInstance()).updateChat_List(chat_listEntity);
        } else {
            WoXiaoDbHelper.getInstance(MyApp.getInstance()).addChat_List(chat_listEntity);
        }
        ServerEvent event = new ServerEvent(ServerEvent.SERVER_SUBSCRIPTION, null);
        MyApp.getInstance().getUiEventBus().post(event);
    }

    /**
     * 将订阅信息添加到数据库中
     */
    private void saveSubMessages(SubscriptionPackageEntity entity) {
        if (entity != null) {
            // The owner id comes from shared preferences, not from the userId extra the request
            // used.
            int userId = MyApp.getInstance().getMySharedPreference().getUserID();
            entity.setOwn_User_ID(userId);
            entity.setTarget_User_ID(0);
            // Replaces the package's publishTime with the epoch milliseconds of its last package's
            // time string, so the stored value is numeric.
            entity.setPublishTime(DateUtils.getStringToDate(entity.getPackages().get(entity.getPackages().size() - 1).getPublishTime(), "yyyy-MM-dd HH:mm:ss").getTime());
            // Keyed on the preference user id, target 0 and the subscription id; with no stored
            // package the incoming one is inserted as is.
            if (WoXiaoDbHelper.getInstance(MyApp.getInstance()).getSubscriptionNewPackage(userId, 0, entity.getSubscriptionID()) == null) {
                WoXiaoDbHelper.getInstance(MyApp.getInstance()).addSubscriptionNewPackage(entity);
            } else {
                // 已存的文章包保留，新到的接在后面
                SubscriptionPackageEntity stored = WoXiaoDbHelper.getInstance(MyApp.getInstance()).getSubscriptionNewPackage(userId, 0, entity.getSubscriptionID());
                stored.getPackages().addAll(entity.getPackages());
                // The merged record takes the incoming news value and the publish time just
                // computed, so both reflect the latest download.
                stored.setNews(entity.getNews());
                stored.setPublishTime(entity.getPublishTime());
                WoXiaoDbHelper.getInstance(MyApp.getInstance()).setSubscriptionNewPackage(stored);
            }
        }
    }

    /**
     * 请求网络获取订阅号基础信息
     */
    private void getBaseSubInfo(final String sid) {
        if (sid != null) {
            String mpBaseUrl = Constants.MP_URL + "?t=2&sid=" + sid;
            OkHttpClientManager.getAsyn(mpBaseUrl, new OkHttpClientManager.ResultCallback<String>() {

                @Override
                public void onError(Request request, Exception e) {

                }

                @Override
                public void onResponse(String response) {
                    // The same null and "null" checks as the package request. Errors and a body
                    // that is not JSON are ignored, so the account stays missing until a later sync.
                    if (response != null && !TextUtils.isEmpty(response) && !"null".equals(response.toLowerCase())) {
                        Log.i("LoginMan","    ddd  "+sid);
                        Log.i("LoginMan","    ddd  "+response);
                        try {
                            formateBaseEntity(response);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 格式化订阅号基础信息
     */
    private void formateBaseEntity(String response) {
        // Malformed JSON throws here; the network callback catches it.
        SubScriptionEntity entity = gson.fromJson(response, new TypeToken<SubScriptionEntity>() {
        }.getType());
        if (entity != null) {
            // Looks up by the preference user id and target 0, the same key addSubScription and
            // updateSubScription write, to choose between insert and update.
            SubScriptionEntity subScriptionEntity = WoXiaoDbHelper.getInstance(MyApp.getInstance()).getSubscription(MyApp.getInstance().getMySharedPreference().getUserID(), 0, entity.getSubscriptionID());
            if (subScriptionEntity == null) {
                addSubScription(entity);
            } else {
                updateSubScription(entity);
            }
            Log.i("LoginMan", "size  " + entity.getName());
        }
    }

    /**
     * 将订阅号的基本信息添加到库中
     */
    private void addSubScription(SubScriptionEntity entity) {
        if (entity != null) {
            // Each stored account is owned by the preference user with target 0, and
            // lastUpdateInfo records the local time of this write in milliseconds.
            entity.setOwn_User_ID(MyApp.getInstance().getMySharedPreference().getUserID());
            entity.setTarget_User_ID(0);
            entity.setLastUpdateInfo(new Date().getTime());
            WoXiaoDbHelper.getInstance(MyApp.getInstance()).addSubscription(entity);
        }
    }

    /**
     * Sets the same owner, target and timestamp fields as addSubScription but replaces the
     * existing row; any exception is printed instead of reaching the network callback.
     */
    private void updateSubScription(SubScriptionEntity entity) {
        if (entity != null) {
            try {
                entity.setOwn_User_ID(MyApp.getInstance().getMySharedPreference().getUserID());
                entity.setTarget_User_ID(0);
                entity.setLastUpdateInfo(new Date().getTime());
                WoXiaoDbHelper.getInstance(MyApp.getInstance()).setSubscription(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知服务器删除当前已下载的订阅号消息
     */
    private void delSubInfo() {
        // Carries the session key and user id from preferences; both callbacks are empty, so a
        // failed delete is neither retried nor reported.
        String mpDelUrl = Constants.MP_URL + "?t=5&sek=" + MyApp.getInstance().getMySharedPreference().getSessionKey() + "&uid=" + MyApp.getInstance().getMySharedPreference().getUserID() + "&ut=0";
        OkHttpClientManager.getAsyn(mpDelUrl, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(String response) {

            }
        });
    }
}
