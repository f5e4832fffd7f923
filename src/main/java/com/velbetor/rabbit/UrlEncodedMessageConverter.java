/*
 * Converts between maps of strings and AMQP messages whose body is a URL-encoded query string,
 * with MapUtil.urlEncode building the body on send and MapUtil.parseUrlEncoded rebuilding the map
 * on receive. The one mutable field, the default charset, is used in both directions: it is
 * stamped on outgoing messages and is the fallback for incoming ones that lack a usable content
 * encoding.
 */
package com.velbetor.rabbit;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.AbstractMessageConverter;
import org.springframework.amqp.support.converter.MessageConversionException;

public class UrlEncodedMessageConverter extends AbstractMessageConverter {

	private static final Logger LOG = LoggerFactory.getLogger(UrlEncodedMessageConverter.class);

	public static final String DEFAULT_CHARSET = "UTF-8";

	private String defaultCharset = DEFAULT_CHARSET;

	/**
	 * Null resets to UTF-8; an unsupported name is not checked here and only fails later as a
	 * MessageConversionException during send.
	 */
	public void setDefaultCharset(String defaultCharset) {
		this.defaultCharset = (defaultCharset != null) ? defaultCharset : DEFAULT_CHARSET;
	}

	@Override
	protected Message createMessage(Object object, MessageProperties messageProperties) {
		if (object instanceof Map<?,?>) {
			@SuppressWarnings("unchecked")
			Map<String, String> objectAsMap = (Map<String, String>) object;
			messageProperties.setContentEncoding(defaultCharset);
			messageProperties.setContentType(MessageProperties.CONTENT_TYPE_TEXT_PLAIN);
			
			try {
				StringWriter w = new StringWriter();
				// Keys and values are written in the map's iteration order, so {a=1, b=x y}
				// becomes "a=1&b=x+y", and a null value writes just "a=".
				MapUtil.urlEncode(objectAsMap, defaultCharset, w);
				
				// URLEncoder output is plain ASCII, so the content length equals the character
				// count for ASCII-compatible charsets.
				byte[] contentBuffer = w.getBuffer().toString().getBytes(defaultCharset);
				if (contentBuffer != null) {
					messageProperties.setContentLength(contentBuffer.length);
				}
				return new Message(contentBuffer, messageProperties);
			} catch (UnsupportedEncodingException e) {
				LOG.error("Problem with encoding " + defaultCharset, e);
				throw new MessageConversionException("Failed to convert Message content", e);
			} catch (IOException e) {
				LOG.error("IOException", e);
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
					// The returned Charset is discarded; the call only checks the name, and an
					// illegal or unsupported name leaves the default in place.
					Charset.forName(contentEncoding);
					enc = contentEncoding;
				} catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
					LOG.warn("Unsupported charset specified in message encoding " + contentEncoding);
				}
			}
		}
		// Now decode the input using decided encoding
		try {
			String s = new String(message.getBody(), enc);
			// An empty or blank body throws InvalidParameterException from MapUtil, which is not
			// caught here; duplicate keys keep the last value, and the result is sorted by key.
			return MapUtil.parseUrlEncoded(s, enc);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Problem with encoding " + enc, e);
			throw new MessageConversionException("Failed to convert Message content", e);
		}
	}
}
