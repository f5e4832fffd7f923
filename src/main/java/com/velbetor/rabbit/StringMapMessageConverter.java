package com.velbetor.rabbit;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.AbstractMessageConverter;
import org.springframework.amqp.support.converter.MessageConversionException;

/**
 * A converter for Rabbit Messages to Java Maps with String keys and String values.
 * Encoding for decoding is taken from the message's content encoding property. If no such information
 * is available, falls back to default charset that is defaulted to "UTF-8" and may be changed to other value using {@link #setDefaultCharset(String)}
 */
public class StringMapMessageConverter extends AbstractMessageConverter {

	private static final Logger LOG = LoggerFactory.getLogger(StringMapMessageConverter.class);

	public static final String DEFAULT_CHARSET = "UTF-8";

	private String defaultCharset = DEFAULT_CHARSET;

	/**
	 * Sets default charset for this converter - the charset that will be used to convert between string to bytes in cases of send conversion (any Java Map to Rabbit Message) and also receive conversion
	 * (Rabbit message to Map) in cases where the Rabbit message itself does not carry encoding information.
	 * @param defaultCharset - a string representing one of {@link Charset} supported charset name. If null is provided, this methods will set to {@value #DEFAULT_CHARSET}
	 */
	public void setDefaultCharset(String defaultCharset) {
		this.defaultCharset = (defaultCharset != null) ? defaultCharset : DEFAULT_CHARSET;
	}

	@Override
	protected Message createMessage(Object object, MessageProperties messageProperties) {
		if (object instanceof Map<?,?>) {
			// The map's toString form, with URL-encoded keys and values, is used as the message body
			messageProperties.setContentEncoding(defaultCharset);
			messageProperties.setContentType(MessageProperties.CONTENT_TYPE_TEXT_PLAIN);

			try {
				// Encoding keys and values first keeps "=", "," and spaces out of them, so the
				// toString form "{k=v, k2=v2}" splits back cleanly; e.g. key "a b", value "x=y"
				// becomes "{a+b=x%3Dy}". LinkedHashMap keeps the source order.
				Map<String, String> encoded = new LinkedHashMap<String, String>();
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
					// String.valueOf turns a null key or value into the text "null", which is
					// received as that string.
					encoded.put(URLEncoder.encode(String.valueOf(entry.getKey()), defaultCharset), URLEncoder.encode(String.valueOf(entry.getValue()), defaultCharset));
				}
				byte[] contentBuffer = encoded.toString().getBytes(defaultCharset);
				if (contentBuffer != null) {
					messageProperties.setContentLength(contentBuffer.length);
				}
				return new Message(contentBuffer, messageProperties);
			} catch (UnsupportedEncodingException e) {
				LOG.error("Problem with encoding " + defaultCharset, e);
				throw new MessageConversionException("Failed to convert Message content", e);
			}
		}
		throw new MessageConversionException("Failed to convert Message content - expecting instance of Map but have" + object);
	}

	@Override
	public Object fromMessage(Message message) throws MessageConversionException {

		// First, analyze encoding of the message - either from properties or using default encoding
		String enc = defaultCharset;
		MessageProperties properties = message.getMessageProperties();
		if (properties != null) {
			String contentEncoding = properties.getContentEncoding();
			if (contentEncoding != null) {
				// use the message encoding if it is supported, otherwise keep the default charset
				try {
					// Called only to check the name; an unknown or malformed name keeps the
					// default charset.
					Charset.forName(contentEncoding);
					enc = contentEncoding;
				} catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
					LOG.warn("Unsupported charset specified in message encoding " + contentEncoding);
				}
			}
		}
		// Now decode the input using decided encoding
		try {
			// setDefaultCharset does not check the name, so a bad default surfaces here as
			// MessageConversionException.
			String s = new String(message.getBody(), enc);
			// A body not wrapped in braces throws InvalidParameterException, which is not wrapped
			// here.
			return MapUtil.parse(s, enc);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Problem with encoding " + enc, e);
			throw new MessageConversionException("Failed to convert Message content", e);
		}
	}
}
