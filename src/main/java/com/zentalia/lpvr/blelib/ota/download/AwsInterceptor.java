/*
 * Signs each outgoing OkHttp request with AWS Signature Version 4. The OkHttp request is copied
 * into an AWS SDK request (endpoint, path, query parameters and method), signed with credentials
 * fetched at that moment, and the headers the signer wrote are copied back onto the request before
 * it continues down the chain.
 */
package com.zentalia.lpvr.blelib.ota.download;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs each request with AWS Signature Version 4 for the given service and region.
 */
public class AwsInterceptor implements Interceptor {

    private final AWSCredentialsProvider credentialsProvider;
    private final String serviceName;
    private final String region;

    public AwsInterceptor(AWSCredentialsProvider credentialsProvider, String serviceName, String region) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;
        this.region = region;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        DefaultRequest<Void> awsRequest = new DefaultRequest<>(serviceName);
        awsRequest.setEndpoint(URI.create(url.scheme() + "://" + url.host()
                + (url.port() == HttpUrl.defaultPort(url.scheme()) ? "" : ":" + url.port())));
        awsRequest.setResourcePath(url.encodedPath());
        // Query parameters are copied so they are part of the request the signature covers.
        for (String name : url.queryParameterNames()) {
            awsRequest.addParameter(name, url.queryParameter(name));
        }
        // valueOf throws IllegalArgumentException for a method name that HttpMethodName does not
        // define.
        awsRequest.setHttpMethod(HttpMethodName.valueOf(request.method()));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(serviceName);
        signer.setRegionName(region);
        // Credentials are read from the provider on every request.
        signer.sign(awsRequest, credentialsProvider.getCredentials());
        Request.Builder builder = request.newBuilder();
        // header() replaces any header of the same name, so the signer's values win over the
        // original ones.
        for (Map.Entry<String, String> header : awsRequest.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return chain.proceed(builder.build());
    }
}
