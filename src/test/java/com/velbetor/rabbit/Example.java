package com.velbetor.rabbit;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.AbstractMessageConverter;

/**
 * Shows the library as a Spring AMQP application uses it, without a broker: toMessage/fromMessage are the calls
 * a RabbitTemplate makes on its message converter, and handleError the call a listener container makes on its error handler.
 */
public class Example {

	public static void main(String[] args) {
		// TreeMap keeps the keys sorted, so the printed body lists them in a fixed order.
		Map<String, String> order = new TreeMap<String, String>();
		order.put("id", "42");
		// The non-ASCII letters and the '&', '=', '+' and spaces below make both converters
		// escape.
		order.put("customer", "Zoë Müller");
		order.put("note", "salt & pepper = 2+1");

		UrlEncodedMessageConverter urlEncoded = new UrlEncodedMessageConverter();
		// With ISO-8859-1, 'ë' is written as one escaped byte instead of the two UTF-8 needs.
		urlEncoded.setDefaultCharset("ISO-8859-1");

		roundTrip("StringMapMessageConverter", new StringMapMessageConverter(), order);
		roundTrip("UrlEncodedMessageConverter (ISO-8859-1)", urlEncoded, order);

		new SyslogErrorHandler(LoggerFactory.getLogger(Example.class)).handleError(new IllegalStateException("listener failed"));
	}

	private static void roundTrip(String name, AbstractMessageConverter converter, Map<String, String> map) {
		Message message = converter.toMessage(map, new MessageProperties());
		MessageProperties properties = message.getMessageProperties();
		System.out.println(name);
		// The body is read back with the charset the converter put into contentEncoding.
		System.out.println("  body:       " + new String(message.getBody(), Charset.forName(properties.getContentEncoding())));
		System.out.println("  properties: contentType=" + properties.getContentType() + ", contentEncoding="
				+ properties.getContentEncoding() + ", contentLength=" + properties.getContentLength());
		System.out.println("  back:       " + converter.fromMessage(message));
	}
}
