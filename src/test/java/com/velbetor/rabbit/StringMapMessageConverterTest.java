/*
 * Checks StringMapMessageConverter, which writes a string map as a braced text/plain message body
 * and reads it back into a map. Values are percent-encoded, so commas, equals and plus signs
 * inside them cannot be read as separators. Decoding uses the message's content encoding. It falls
 * back to the default charset when that encoding is missing or unknown.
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

class StringMapMessageConverterTest {

	/**
	 * JUnit makes a new instance per test method, so setDefaultCharset calls do not carry into
	 * other tests.
	 */
	private final StringMapMessageConverter converter = new StringMapMessageConverter();

	@Test
	void mapGoesToTextMessageAndBack() {
		// TreeMap fixes key order so the body bytes can be compared exactly.
		Map<String, String> map = new TreeMap<>(Map.of("id", "42", "name", "Zoë", "q", "a+b=c, 100%"));
		Message message = converter.toMessage(map, new MessageProperties());

		byte[] expected = "{id=42, name=Zo%C3%AB, q=a%2Bb%3Dc%2C+100%25}".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(expected, message.getBody());
		MessageProperties properties = message.getMessageProperties();
		assertEquals(MessageProperties.CONTENT_TYPE_TEXT_PLAIN, properties.getContentType());
		assertEquals("UTF-8", properties.getContentEncoding());
		assertEquals(expected.length, properties.getContentLength());
		assertEquals(map, converter.fromMessage(message));
	}

	@Test
	void decodesWithMessageEncodingElseDefaultCharset() {
		Map<String, String> map = Map.of("name", "Zoë");
		byte[] latin1 = "{name=Zoë}".getBytes(StandardCharsets.ISO_8859_1);
		byte[] utf8 = "{name=Zoë}".getBytes(StandardCharsets.UTF_8);

		assertEquals(map, converter.fromMessage(message(latin1, "ISO-8859-1")));
		// The unknown name falls back to the default, UTF-8 until changed.
		assertEquals(map, converter.fromMessage(message(utf8, "x-no-such-charset")));
		converter.setDefaultCharset("ISO-8859-1");
		assertEquals(map, converter.fromMessage(message(latin1, null)));
		// Null restores UTF-8 as the default.
		converter.setDefaultCharset(null);
		assertEquals(map, converter.fromMessage(message(utf8, null)));
	}

	@Test
	void refusesNonMap() {
		assertThrows(MessageConversionException.class, () -> converter.toMessage("id=42", new MessageProperties()));
	}

	private static Message message(byte[] body, String contentEncoding) {
		MessageProperties properties = new MessageProperties();
		properties.setContentEncoding(contentEncoding);
		return new Message(body, properties);
	}
}
