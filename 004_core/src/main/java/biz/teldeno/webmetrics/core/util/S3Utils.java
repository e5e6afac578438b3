package biz.teldeno.webmetrics.core.util;

import org.jets3t.service.S3Service;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.security.AWSCredentials;

public class S3Utils {

    /**
     * A REST S3 service signed with the given key pair.
     */
    public static S3Service getS3Service(String awsAccessKey, String awsSecretKey) {
        // Each call builds a new service; nothing is cached or shared between callers.
        return new RestS3Service(new AWSCredentials(awsAccessKey, awsSecretKey));
    }

}
