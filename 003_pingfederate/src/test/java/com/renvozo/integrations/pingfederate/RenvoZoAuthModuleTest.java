/*
 * Tests the PingFederate password credential validator RenvoZoAuthModule against a RenvoZoApiStub
 * that knows alice. fields() gives the admin field values a configured module needs, and
 * configured() applies them through configure. The descriptor test reads the field descriptors
 * back and checks their order, defaults and validators through valid(). The other tests check what
 * processPasswordCredential returns, the exceptions for bad or missing configuration, and that the
 * module's java.util.logging records reach a Log4j 2 appender.
 */
package com.renvozo.integrations.pingfederate;

import static com.renvozo.integrations.pingfederate.RenvoZoField.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pingidentity.sdk.GuiConfigDescriptor;
import com.pingidentity.sdk.PluginDescriptor;
import com.pingidentity.sdk.password.PasswordValidationException;
import com.renvozo.stub.RenvoZoApiStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.util.log.AttributeMap;

public class RenvoZoAuthModuleTest {

	private static RenvoZoApiStub api;

	@BeforeClass
	public static void start() throws Exception {
		final java.util.Properties users = new java.util.Properties();
		users.setProperty("serviceId", "4242");
		users.setProperty("user.alice.token", "123456");
		api = RenvoZoApiStub.start(0, users);
	}

	@AfterClass
	public static void stop() {
		api.stop();
	}

	/**
	 * Keys are the RenvoZoField names; the proxy fields are left out, and the log test expects the
	 * no proxy configured line for that.
	 */
	private static Map<String, String> fields() {
		final Map<String, String> fields = new HashMap<>();
		fields.put(SERVICE_ID_FIELD_NAME.getName(), "4242");
		fields.put(CERTIFICATE_PATH_FIELD_NAME.getName(), System.getProperty("stub.keys") + "/client.p12");
		fields.put(CERTIFICATE_PWD_FIELD_NAME.getName(), "clientpass");
		fields.put(BASE_URL_FIELD_NAME.getName(), api.baseUrl());
		return fields;
	}

	private static RenvoZoAuthModule configured(final Map<String, String> fields) {
		final RenvoZoAuthModule module = new RenvoZoAuthModule();
		module.configure(new Configuration(fields));
		return module;
	}

	private static List<String> names(final List<FieldDescriptor> fields) {
		return fields.stream().map(FieldDescriptor::getName).collect(Collectors.toList());
	}

	private static boolean valid(final List<FieldDescriptor> fields, final RenvoZoField field, final String value) {
		try {
			// Takes the first descriptor with the field's name and runs its validator; a field
			// missing from the list makes Optional.get throw NoSuchElementException rather than
			// return false.
			fields.stream().filter(f -> f.getName().equals(field.getName())).findFirst().get().validate(value);
			return true;
		} catch (final ValidationException e) {
			return false;
		}
	}

	@Test
	public void descriptorCarriesFieldsValidatorsNameAndVersion() {
		final PluginDescriptor descriptor = new RenvoZoAuthModule().getPluginDescriptor();
		// The attribute contract holds only username, the key under which
		// processPasswordCredential returns the login.
		assertEquals("RenvoZo PingFederate password credential validator", descriptor.getType());
		assertTrue(descriptor.getVersion().matches("\\d+\\.\\d+.*"));
		assertEquals(Collections.singleton("username"), descriptor.getAttributeContractSet());

		final GuiConfigDescriptor gui = descriptor.getGuiConfigDescriptor();
		final List<FieldDescriptor> fields = gui.getFields();
		assertEquals(Arrays.asList(SERVICE_ID_FIELD_NAME.getName(), CERTIFICATE_PATH_FIELD_NAME.getName(),
				CERTIFICATE_PWD_FIELD_NAME.getName()), names(fields));
		assertEquals(Arrays.asList(PROXY_HOSTNAME_FIELD_NAME.getName(), PROXY_PORT_FIELD_NAME.getName(),
				PROXY_USERNAME_FIELD_NAME.getName(), PROXY_PASSWORD_FIELD_NAME.getName(), ENABLE_PROXY_HTTPS.getName(),
				BASE_URL_FIELD_NAME.getName()), names(gui.getAdvancedFields()));
		// The service id rejects an empty value and 1 but accepts 2, and the certificate path and
		// password each reject an empty value.
		assertEquals(Arrays.asList(false, false, true, false, false),
				Arrays.asList(valid(fields, SERVICE_ID_FIELD_NAME, ""), valid(fields, SERVICE_ID_FIELD_NAME, "1"),
						valid(fields, SERVICE_ID_FIELD_NAME, "2"), valid(fields, CERTIFICATE_PATH_FIELD_NAME, ""),
						valid(fields, CERTIFICATE_PWD_FIELD_NAME, "")));

		final List<FieldDescriptor> advanced = gui.getAdvancedFields();
		// Proxy host and port may be left empty; the host bad host! is refused, and ports 0 and
		// 65536 are refused while 8080 is accepted.
		assertEquals(Arrays.asList(true, false, true, true, false, false, true),
				Arrays.asList(valid(advanced, PROXY_HOSTNAME_FIELD_NAME, ""),
						valid(advanced, PROXY_HOSTNAME_FIELD_NAME, "bad host!"),
						valid(advanced, PROXY_HOSTNAME_FIELD_NAME, "proxy.example"),
						valid(advanced, PROXY_PORT_FIELD_NAME, ""), valid(advanced, PROXY_PORT_FIELD_NAME, "0"),
						valid(advanced, PROXY_PORT_FIELD_NAME, "65536"), valid(advanced, PROXY_PORT_FIELD_NAME, "8080")));
		// Index 4 of the advanced fields is ENABLE_PROXY_HTTPS, going by the order checked above,
		// and its default is the string false.
		assertEquals("false", advanced.get(4).getDefaultValue());
	}

	@Test
	public void validTokenGivesTheUsername() throws Exception {
		final RenvoZoAuthModule module = configured(fields());
		// A good token returns a map with the single entry username to alice; a wrong one returns
		// null, not an exception.
		final AttributeMap result = module.processPasswordCredential("alice", "123456");
		assertEquals(Collections.singletonMap("username", "alice"), result);
		assertNull(module.processPasswordCredential("alice", "000000"));
		// a blank token is refused before the API is asked, even before configure
		assertNull(new RenvoZoAuthModule().processPasswordCredential("alice", " "));
	}

	@Test
	public void errorsGivePasswordValidationException() {
		final Map<String, String> fields = fields();
		fields.remove(SERVICE_ID_FIELD_NAME.getName());
		// A missing service id makes configure throw IllegalArgumentException. An unconfigured
		// module given a non-blank token throws PasswordValidationException, unlike the
		// blank-token case, which returns null.
		assertThrows(IllegalArgumentException.class, () -> configured(fields));
		assertThrows(PasswordValidationException.class,
				() -> new RenvoZoAuthModule().processPasswordCredential("alice", "123456"));
	}

	@Test
	public void logRecordsReachLog4j() throws Exception {
		final List<String> lines = new ArrayList<>();
		// Records each event as its level and formatted message; it has no filter or layout, and
		// ignoreExceptions is true.
		final AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(final LogEvent event) {
				lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		// The cast to the Log4j core Logger needs log4j-core as the backing implementation, since
		// that class is the one that can take an appender.
		final Logger log4j = (Logger) LogManager.getLogger(RenvoZoAuthModule.class.getName());
		log4j.addAppender(appender);
		log4j.setLevel(Level.DEBUG);
		final java.util.logging.Logger jul = java.util.logging.Logger.getLogger(RenvoZoAuthModule.class.getName());
		// The java.util.logging logger must allow FINE, which Log4j2CustomHandler maps to DEBUG,
		// or the entering message would be dropped before it reached Log4j.
		jul.setLevel(java.util.logging.Level.FINE);
		try {
			final Map<String, String> fields = fields();
			// A base URL the stub does not serve gives a null result and the 404 error line
			// checked below.
			fields.put(BASE_URL_FIELD_NAME.getName(), api.baseUrl().replace("/FS", "/missing"));
			assertNull(configured(fields).processPasswordCredential("alice", "123456"));
		} finally {
			// A null level makes the logger inherit its parent's level again, and removing the
			// appender keeps later tests from writing into lines.
			jul.setLevel(null);
			log4j.removeAppender(appender);
		}
		assertTrue(lines.contains("DEBUG Entering in method 'processPasswordCredential'"));
		assertTrue(lines.contains("INFO no proxy configured"));
		assertTrue(lines.contains("ERROR RenvoZo API Error with response status code: 404"));
	}
}
