/*
 * Checks UrlEncodedMessageConverter, which writes a string map as an ampersand-joined query string
 * in a text/plain message and reads it back. The default charset decides how values are
 * percent-encoded on writing. It also decides how bodies are decoded when the message's content
 * encoding is unknown.
 */
package com.velbetor.rabbit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.MessageConversionException;

class UrlEncodedMessageConverterTest {

	private final UrlEncodedMessageConverter converter = new UrlEncodedMessageConverter();

	@Test
	void mapGoesToQueryStringMessageAndBack() {
		Map<String, String> map = new TreeMap<>(Map.of("name", "Zoë", "q", "a&b=c+d"));
		Message message = converter.toMessage(map, new MessageProperties());

		// &, = and + inside values are escaped so they stay part of the value; TreeMap puts name
		// before q.
		byte[] expected = "name=Zo%C3%AB&q=a%26b%3Dc%2Bd".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(expected, message.getBody());
		MessageProperties properties = message.getMessageProperties();
		assertEquals(MessageProperties.CONTENT_TYPE_TEXT_PLAIN, properties.getContentType());
		assertEquals("UTF-8", properties.getContentEncoding());
		assertEquals(expected.length, properties.getContentLength());
		assertEquals(map, converter.fromMessage(message));
	}

	@Test
	void encodesInDefaultCharsetAndDecodesWithMessageEncodingElseDefault() {
		Map<String, String> map = Map.of("name", "Zoë");
		converter.setDefaultCharset("ISO-8859-1");
		Message message = converter.toMessage(map, new MessageProperties());
		// With ISO-8859-1, ë becomes the single escape %EB rather than two UTF-8 escapes.
		assertArrayEquals("name=Zo%EB".getBytes(StandardCharsets.ISO_8859_1), message.getBody());

		message.getMessageProperties().setContentEncoding("x-no-such-charset");
		// The unknown encoding falls back to the ISO-8859-1 default, which matches the escapes.
		assertEquals(map, converter.fromMessage(message));
		converter.setDefaultCharset(null);
		message.getMessageProperties().setContentEncoding("ISO-8859-1");
		// With the default reset, the message's own ISO-8859-1 encoding decodes the body.
		assertEquals(map, converter.fromMessage(message));
	}

	@Test
	void refusesNonMap() {
		assertThrows(MessageConversionException.class, () -> converter.toMessage("name=Zoe", new MessageProperties()));
	}
}
