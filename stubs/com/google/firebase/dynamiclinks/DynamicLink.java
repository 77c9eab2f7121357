// Stand-in for Google's Firebase Dynamic Links (a cloud service no machine here reaches): the long
// link <prefix>/?link=<encoded link>&apn=<android package>&ibi=<ios bundle id> is built locally.
package com.google.firebase.dynamiclinks;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {
    private static final String TAG = "DynamicLink";
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private String domainUriPrefix;
        private Uri link;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder() {
        }

        public Builder setDomainUriPrefix(String prefix) {
            domainUriPrefix = prefix;
            return this;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            androidParameters = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            iosParameters = parameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null || link == null) {
                throw new IllegalStateException("a domain URI prefix and a link are required");
            }
            String prefix = domainUriPrefix.endsWith("/")
                    ? domainUriPrefix.substring(0, domainUriPrefix.length() - 1) : domainUriPrefix;
            Map<String, String> query = new LinkedHashMap<>();
            query.put("link", link.toString());
            if (androidParameters != null) {
                query.putAll(androidParameters.params);
            }
            if (iosParameters != null) {
                query.putAll(iosParameters.params);
            }
            StringBuilder sb = new StringBuilder(prefix).append("/?");
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (sb.charAt(sb.length() - 1) != '?') {
                    sb.append('&');
                }
                sb.append(e.getKey()).append('=').append(Uri.encode(e.getValue()));
            }
            Uri uri = Uri.parse(sb.toString());
            Log.i(TAG, "buildDynamicLink " + uri);
            return new DynamicLink(uri);
        }
    }

    public static final class AndroidParameters {
        final Map<String, String> params;

        private AndroidParameters(Map<String, String> params) {
            this.params = params;
        }

        public static final class Builder {
            private final Map<String, String> params = new LinkedHashMap<>();

            /** Opens the link with the running app: its package name, when one is known. */
            public Builder() {
                Application app = ActivityThread.currentApplication();
                if (app != null) {
                    params.put("apn", app.getPackageName());
                } else {
                    Log.w(TAG, "no running application: apn left out");
                }
            }

            public AndroidParameters build() {
                return new AndroidParameters(new LinkedHashMap<>(params));
            }
        }
    }

    public static final class IosParameters {
        final Map<String, String> params;

        private IosParameters(Map<String, String> params) {
            this.params = params;
        }

        public static final class Builder {
            private final Map<String, String> params = new LinkedHashMap<>();

            public Builder(String bundleId) {
                params.put("ibi", bundleId);
            }

            public IosParameters build() {
                return new IosParameters(new LinkedHashMap<>(params));
            }
        }
    }
}
