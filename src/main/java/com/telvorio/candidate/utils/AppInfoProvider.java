/*
 * Keeps one network context and one fixed AppInfo for the whole process, both held in static
 * fields. The first init call creates the HttpConnectionNetworkContext and registers it with
 * NetworkContext, and later calls change nothing. The AppInfo returns the constant name and token
 * from ProductConstants and reads the version from the given Context. It builds each RestClient
 * around whatever networkContext holds at that moment, so init must run first or the client is
 * given null.
 */
package com.telvorio.candidate.utils;

import android.content.Context;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.HttpConnectionRestClient;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.utils.Version;

public class AppInfoProvider
{
    /**
     * Null until the first init call. After that it is never replaced, because init checks it
     * first.
     */
    static HttpConnectionNetworkContext networkContext = null;

    public static void init(Context context)
    {
        if (networkContext == null)
        {
            networkContext = new HttpConnectionNetworkContext(context);
            NetworkContext.setInstance(networkContext);
        }
    }

    public static HttpConnectionNetworkContext getNetworkContext()
    {
        return networkContext;
    }

    private static AppInfo appInfo = new AppInfo()
    {

        // Both flags answer false: requests are not preceded by a login, and the client does not
        // wait for a network.
        @Override
        public boolean doLoginForEachRequest()
        {
            return false;
        }

        @Override
        public boolean doWaitForNetwork()
        {
            return false;
        }

        @Override
        public String getAppName()
        {
            return ProductConstants.PRODUCT_NAME;
        }

        @Override
        public String getApplicationToken()
        {
            return ProductConstants.APPLICATION_TOKEN;
        }

        @Override
        public String getApplicationVersion(Context context)
        {
            return Version.getVersionName(context);
        }

        @Override
        public RestClient newRestClientInstance()
        {
            return new HttpConnectionRestClient(networkContext);
        }

    };

    public static AppInfo getAppInfo()
    {
        return appInfo;
    }
}
