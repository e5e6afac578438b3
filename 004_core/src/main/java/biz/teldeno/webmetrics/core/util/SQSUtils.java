package biz.teldeno.webmetrics.core.util;

import com.xerox.amazonws.sqs2.QueueService;

public class SQSUtils {

    /**
     * An SQS queue service for the given key pair, with the timeouts of {@link AWSUtils#configure}.
     */
    public static QueueService getService(String awsAccessKey, String awsSecretKey) {
        // A new service object is built on each call; nothing here caches it.
        return AWSUtils.configure(new QueueService(awsAccessKey, awsSecretKey));
    }

}
