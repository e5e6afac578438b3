/*
 * Creates an SQS QueueService once, in the constructor, from the injected AWS keys, and returns
 * that instance from every get call.
 */
package biz.teldeno.webmetrics.core.providers;

import biz.teldeno.webmetrics.core.util.SQSUtils;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.xerox.amazonws.sqs2.QueueService;

@Singleton
public class QueueServiceProvider implements Provider<QueueService> {

    private QueueService queueService;

    @Inject
    public QueueServiceProvider(@Named("aws.accessKey")String awsAccessKey, @Named("aws.secretKey")String awsSecretKey) {
        // Unlike the lazy S3 and SimpleDB providers, any exception from SQSUtils.getService
        // propagates out of the constructor.
        this.queueService = SQSUtils.getService(awsAccessKey, awsSecretKey);
    }

    public QueueService get() {
        return queueService;
    }
}
