/*
 * Plugs a credential check into PingFederate as a password credential validator. The constructor
 * builds the admin GUI descriptor from the RenvoZoField labels. configure then reads those same
 * fields back by label, copies the non-blank ones into a Properties object and builds the
 * RenvoZoRestAuthenticator from it. processPasswordCredential can only work after configure, since
 * configure is where the authenticator is set. A successful check yields a map whose single key,
 * username, matches the attribute contract declared in the constructor.
 */
package com.renvozo.integrations.pingfederate;

import static com.renvozo.integrations.pingfederate.RenvoZoField.*;

import com.renvozo.integrations.auth.RenvoZoRestAuthenticator;
import com.renvozo.integrations.auth.Property;
import com.renvozo.integrations.util.BuildProperties;
import com.pingidentity.sdk.GuiConfigDescriptor;
import com.pingidentity.sdk.PluginDescriptor;
import com.pingidentity.sdk.password.PasswordCredentialValidator;
import com.pingidentity.sdk.password.PasswordValidationException;

import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.HostnameValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.LongValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.util.log.AttributeMap;

/**
 * Password validator that asks RenvoZoRestAuthenticator to check the credentials. On success it
 * returns a map holding only "username".
 */
public class RenvoZoAuthModule implements PasswordCredentialValidator {

	/**
	 * One stateless instance is shared by every required field.
	 */
	private static final RequiredFieldValidator REQUIRED_FIELD_VALIDATOR = new RequiredFieldValidator();

	private final Logger logger;
	private final PluginDescriptor descriptor;
	/**
	 * Set by configure and read by addProperty, so configure must assign it before any property is
	 * copied.
	 */
	private Configuration configuration = null;
	private RenvoZoRestAuthenticator authenticator;
	private Properties renvoZoProperties;

	public RenvoZoAuthModule() {
		final GuiConfigDescriptor guiConfigDescriptor = new GuiConfigDescriptor("Use this plug in to integrate PingFederate with RenvoZo Authenticator");
		this.descriptor = new PluginDescriptor(
				BuildProperties.getName(),
				this,
				addConfigurationFields(guiConfigDescriptor),
				BuildProperties.getVersion());
		// The contract names the only attribute processPasswordCredential puts in its result map,
		// so the two must change together.
		this.descriptor.setAttributeContractSet(Collections.singleton("username"));
		this.logger = Logger.getLogger(getClass().getName());
		// Every instance shares this logger, so only the first one adds the handler.
		if (this.logger.getHandlers().length == 0) {
			this.logger.addHandler(new Log4j2CustomHandler());
		}
		// Without this, records would also flow to parent handlers and could be written twice.
		this.logger.setUseParentHandlers(false);
	}

	@Override
	public AttributeMap processPasswordCredential(final String userId, final String userPass) throws PasswordValidationException {

		if (this.logger.isLoggable(Level.FINE)) {
			this.logger.log(Level.FINE, String.format("Entering in method 'processPasswordCredential'"));
		}

		try {
			// A blank password is rejected locally with null, so no call reaches the
			// authenticator.
			if (StringUtils.isBlank(userPass)) {
				return null;
			}

			if (!this.authenticator.authorize(userId, userPass)) {
				return null;
			}

			final AttributeMap result = new AttributeMap();
			result.put("username", userId);
			return result;

		} catch (final Exception e) {
			// Any failure surfaces as a validation error rather than a rejection, including an
			// authenticator left unset because configure never ran. Rejections are only the null
			// returns above.
			throw new PasswordValidationException("renvoZo Plugin Error", e);
		}

	}

	@Override
	public void configure(final Configuration configuration) {
		this.configuration = configuration;
		// A fresh Properties per call means a reconfiguration drops values from fields that are
		// now blank.
		this.renvoZoProperties = new Properties();

		addProperty(Property.SERVICE_ID, SERVICE_ID_FIELD_NAME);
		addProperty(Property.CERTIFICATE_PATH, CERTIFICATE_PATH_FIELD_NAME);
		addProperty(Property.CERTIFICATE_PASSWORD, CERTIFICATE_PWD_FIELD_NAME);

		addProperty(Property.PROXY_HOST, PROXY_HOSTNAME_FIELD_NAME);
		addProperty(Property.PROXY_PORT, PROXY_PORT_FIELD_NAME);
		addProperty(Property.PROXY_USER, PROXY_USERNAME_FIELD_NAME);
		addProperty(Property.PROXY_PASSWORD, PROXY_PASSWORD_FIELD_NAME);
		addProperty(Property.PROXY_HTTPS, ENABLE_PROXY_HTTPS);
		addProperty(Property.BASE_URL, BASE_URL_FIELD_NAME);

		try {
			this.authenticator = new RenvoZoRestAuthenticator(renvoZoProperties, this.logger);
		} catch (final Exception e) {
			// Turning a construction failure into an unchecked exception aborts configure, and the
			// authenticator field keeps its previous value.
			throw new IllegalArgumentException("renvoZo Plugin init Error", e);
		}

	}

	private void addProperty(final Property property, final RenvoZoField renvoZoField) {
		// Fields are looked up by their GUI label, so a value is found only if the label matches
		// the one used in addConfigurationFields.
		final String value = this.configuration.getFieldValue(renvoZoField.getName());
		if (StringUtils.isNotBlank(value)) {
			if (this.logger.isLoggable(Level.FINE)) {
				// Password values are masked so they never reach the log
				final boolean secret = property == Property.CERTIFICATE_PASSWORD || property == Property.PROXY_PASSWORD;
				this.logger.log(Level.FINE, String.format("property '%s' with value '%s'", property.key(), secret ? "****" : value));
			}
			// putIfAbsent keeps the first value if two properties map to the same key.
			this.renvoZoProperties.putIfAbsent(property.key(), value);
		}
	}

	public PluginDescriptor getPluginDescriptor() {
		return this.descriptor;
	}

	private GuiConfigDescriptor addConfigurationFields(final GuiConfigDescriptor descriptor) {

		FieldDescriptor serviceIdField = new TextFieldDescriptor(
				SERVICE_ID_FIELD_NAME.getName(),
				SERVICE_ID_FIELD_NAME.getDescription()
		);
		serviceIdField.addValidator(REQUIRED_FIELD_VALIDATOR);
		// The service id must parse as a whole number of at least 2; for example, 1 or abc is
		// rejected and 2 is accepted.
		serviceIdField.addValidator(new LongValidator(2, Long.MAX_VALUE));
		descriptor.addField(serviceIdField);


		FieldDescriptor certPathField = new TextFieldDescriptor(
				CERTIFICATE_PATH_FIELD_NAME.getName(),
				CERTIFICATE_PATH_FIELD_NAME.getDescription()
		);
		certPathField.addValidator(REQUIRED_FIELD_VALIDATOR);
		descriptor.addField(certPathField);

		// The true flag marks the certificate password as an encrypted field.
		FieldDescriptor certPwdField = new TextFieldDescriptor(
				CERTIFICATE_PWD_FIELD_NAME.getName(),
				CERTIFICATE_PWD_FIELD_NAME.getDescription(),
				true
		);
		certPwdField.addValidator(REQUIRED_FIELD_VALIDATOR);
		descriptor.addField(certPwdField);

		FieldDescriptor proxyHostField = new TextFieldDescriptor(
				PROXY_HOSTNAME_FIELD_NAME.getName(),
				PROXY_HOSTNAME_FIELD_NAME.getDescription()
		);
		// Passing true skips the check when the field is empty, so the proxy stays optional while
		// a given value must still be a valid hostname.
		proxyHostField.addValidator(new HostnameValidator(), true);
		descriptor.addAdvancedField(proxyHostField);

		FieldDescriptor proxyPortField = new TextFieldDescriptor(
				PROXY_PORT_FIELD_NAME.getName(),
				PROXY_PORT_FIELD_NAME.getDescription()
		);
		// This field is optional in the same way; a given port must be an integer from 1 to 65535.
		proxyPortField.addValidator(new IntegerValidator(1, 65535), true);
		descriptor.addAdvancedField(proxyPortField);

		FieldDescriptor proxyUserNameField = new TextFieldDescriptor(
				PROXY_USERNAME_FIELD_NAME.getName(),
				PROXY_USERNAME_FIELD_NAME.getDescription()
		);
		descriptor.addAdvancedField(proxyUserNameField);

		FieldDescriptor proxyPwdField = new TextFieldDescriptor(
				PROXY_PASSWORD_FIELD_NAME.getName(),
				PROXY_PASSWORD_FIELD_NAME.getDescription(),
				true
		);
		descriptor.addAdvancedField(proxyPwdField);

		final CheckBoxFieldDescriptor enableProxyHttps = new CheckBoxFieldDescriptor(ENABLE_PROXY_HTTPS.getName(), ENABLE_PROXY_HTTPS.getDescription());
		enableProxyHttps.setDefaultValue(false);
		// Configurations saved without this field read it as false.
		enableProxyHttps.setDefaultForLegacyConfig(Boolean.toString(false));
		descriptor.addAdvancedField(enableProxyHttps);

		FieldDescriptor baseUrlField = new TextFieldDescriptor(
				BASE_URL_FIELD_NAME.getName(),
				BASE_URL_FIELD_NAME.getDescription()
		);
		descriptor.addAdvancedField(baseUrlField);

		return descriptor;
	}

}
