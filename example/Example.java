/*
 * Runs a small program under the agent. It logs one event with structured arguments, an MDC value
 * and a marker, then logs an error with an exception. It then publishes two messages to a topic
 * and one to an empty topic, and subscribes to read the messages back, printing what it got.
 */
import static net.logstash.logback.argument.StructuredArguments.kv;

import com.calnelor.janus.message.sdk.MessageChannel;
import com.calnelor.janus.message.sdk.RequestMessage;
import com.calnelor.janus.message.sdk.ResponseMessage;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;

import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;

/** Logs with structured arguments and sends messages through the Janus client, under the agent. */
public class Example {
  private static final Logger logger = LoggerFactory.getLogger(Example.class);

  public static void main(String[] args) {
    MDC.put("requestId", "req-42");
    // The five values become typed attributes through the logback advice: 5000000000 is beyond int
    // range and is read back as a long, and 9.5 is neither an integer, text nor boolean, so it is
    // kept as the text 9.5.
    logger.info(MarkerFactory.getMarker("AUDIT"), "order placed {} {} {} {} {}",
        kv("count", 3), kv("user", "alice"), kv("paid", true), kv("big", 5000000000L), kv("price", 9.5));
    logger.error("order failed", new IllegalStateException("out of stock"));
    MDC.clear();

    MessageChannel channel = new MessageChannel();
    PubResponse published = channel.publish(new PubRequest("orders", Arrays.asList(
        new RequestMessage("first", Collections.emptyMap()),
        new RequestMessage("second", Collections.emptyMap()))));
    System.out.println("publish to orders: success=" + published.isSuccess());
    PubResponse refused = channel.publish(new PubRequest("",
        Collections.singletonList(new RequestMessage("lost", Collections.emptyMap()))));
    System.out.println("publish to empty topic: success=" + refused.isSuccess()
        + " message=" + refused.getResult().getMessage());
    for (ResponseMessage message : channel.subscribe("orders").getMessages()) {
      System.out.println("received " + message.getBody() + " headers=" + message.getHeaders());
    }
  }
}
