/*
 * Each Platform hands results to its one listener on a new thread. showUser ignores its account
 * argument: it signs in the PlatformDb account and returns that account's id, nickname and gender.
 * share hands the given params straight back.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for the login/share SDK's platform: no client app or network behind it. showUser signs in the
 * platform's local account (see PlatformDb) and share accepts the content; both report to the listener
 * on another thread.
 */
public class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
        this.db = new PlatformDb(name);
    }

    /**
     * In this stub this is always true, while the real SDK reports whether the platform's client
     * app is installed.
     */
    public boolean isClientValid() {
        return true;
    }

    public boolean isAuthValid() {
        return db.isValid();
    }

    public void removeAccount(boolean removeCookie) {
        db.removeAccount();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** account null: the signed-in user's own info. */
    public void showUser(String account) {
        report(ACTION_USER_INFOR, null);
    }

    public void share(ShareParams params) {
        report(ACTION_SHARE, params.values);
    }

    private void report(final int action, final HashMap<String, Object> shared) {
        final PlatformActionListener l = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> res = new HashMap<String, Object>();
                try {
                    if (shared != null) {
                        res.putAll(shared);
                    } else {
                        db.authorize();
                        res.put("id", db.getUserId());
                        res.put("nickname", db.getUserName());
                        res.put("gender", db.getUserGender());
                    }
                } catch (RuntimeException e) {
                    if (l != null) {
                        l.onError(Platform.this, action, e);
                    }
                    return;
                }
                if (l != null) {
                    l.onComplete(Platform.this, action, res);
                }
            }
        }, "ShareSDK-" + name).start();
    }

    public static class ShareParams {
        final HashMap<String, Object> values = new HashMap<String, Object>();

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setTitleUrl(String url) {
            values.put("titleUrl", url);
        }

        public void setSiteUrl(String url) {
            values.put("siteUrl", url);
        }

        public void setImageUrl(String url) {
            values.put("imageUrl", url);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setShareType(int type) {
            values.put("shareType", type);
        }
    }
}
