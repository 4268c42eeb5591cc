/*
 * Records log entries in the Morphia datastore, optionally queues a notification email for each
 * one, and serves reads and deletions limited by the current user's device access. addLogEntry
 * saves the entry first, then checks the latest system settings and, if they allow it, builds the
 * subject and body through createEmailSubject, createEmailBody and its append helpers. Reads ask
 * the device group service for a pair whose left flag true means unrestricted; otherwise the right
 * side lists the allowed devices, matched against the entry's "deviceId" parameter. Deletions
 * remove entries older than a cutoff and then log that deletion as a new entry.
 */
package com.selleza.services;

import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.EmailNotificationsDefinition;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.SystemSettings;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableMap;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.Sort;
import dev.morphia.query.experimental.filters.Filters;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.authz.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogServiceImpl implements LogService {
	private static final Logger logger = LoggerFactory.getLogger(LogServiceImpl.class);

	/**
	 * Built once at class load; keys are the values accepted as a notification definition's
	 * datetimeFormat, and an unknown or null key yields null, which makes appendCreatedAt fall
	 * back to ZonedDateTime.toString.
	 */
	private static final Map<String, DateTimeFormatter> DATETIME_FORMATTERS = getDefaultDateTimeFormatters();

	private final SystemSettingsService systemSettingsService;
	private final EmailService emailService;
	private final DeviceGroupService deviceGroupService;
	private final Datastore datastore;
	
	@Inject
	public LogServiceImpl(SystemSettingsService systemSettingsService, EmailService emailService, DeviceGroupService deviceGroupService, Datastore datastore) {
		this.systemSettingsService = systemSettingsService;
		this.emailService = emailService;
		this.deviceGroupService = deviceGroupService;
		this.datastore = datastore;
	}
	
	/**
	 * Only a limited user (left flag false) gets a filter: params.deviceId must equal one of the
	 * allowed device ids as strings, so entries without a deviceId and, with an empty allowed
	 * collection, all entries are excluded.
	 */
	public static void addFilteringToLimitLogEntriesOnlyToAllowedDevices(Query<LogEntry> query, Pair<Boolean, Collection<Device>> allDevicesCurrentUserIsLimitedTo) {
		if (!allDevicesCurrentUserIsLimitedTo.getLeft()) {
			Set<String> stringIds = allDevicesCurrentUserIsLimitedTo.getRight().stream().map(d -> d.getId().toString()).collect(Collectors.toSet());
			query.filter(Filters.in("params.deviceId", stringIds));
		}
	}
	
	@Override
	public void addLogEntry(MessageCode code, LogEntry.Severity severity, Map<String, String> params) {
		// Copying through the builder turns null or empty params into an empty immutable map, so
		// the saved entry never holds null params.
		ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		if (MapUtils.isNotEmpty(params)) {
			builder.putAll(params);
		}
		params = builder.build();
		LogEntry logEntry = new LogEntry(code, severity, params, UserService.getCurrentUser(datastore));
		logger.debug("Saving log entry {}.", logEntry);
		// Saved before the notification check, so the entry is stored whether or not an email is
		// queued.
		datastore.save(logEntry);
		
		SystemSettings systemSettings = systemSettingsService.getLatest();
		final EmailNotificationsDefinition notificationsDefinition = systemSettings.getNotificationsDefinition();
		
		// Mail needs a configuration that is not disabled and a notification definition whose
		// minimum level this severity reaches; entries coded SENDING_EMAIL_FAILED never produce an
		// email of their own.
		if (systemSettings.getMailConfiguration() != null 
				&& !systemSettings.getMailConfiguration().isSendingEmailsDisabled()
				&& notificationsDefinition != null && logEntry.getSeverity().shouldReport(notificationsDefinition.getMinLevel()) 
				&& !logEntry.getCode().equals(MessageCode.SENDING_EMAIL_FAILED)) {
			logger.debug("Going to send log entry {} to {}", logEntry.getId(), notificationsDefinition.getToAddresses());
			emailService.enqueueEmailMessage(notificationsDefinition.getToAddresses(), createEmailSubject(logEntry), createEmailBody(logEntry, notificationsDefinition));
		}
	}

	@JsonIgnore
	public String createEmailSubject(LogEntry logEntry) {
		// For an INFO entry coded LOG_ENTRIES_DELETED the subject ends with "[INFO]
		// LOG_ENTRIES_DELETED" after the fixed bracketed prefix.
		return "[Fenceline Hub][" + logEntry.getSeverity().name() + "] " + logEntry.getCode().name();
	}

	@JsonIgnore
	public String createEmailBody(LogEntry logEntry, EmailNotificationsDefinition notificationsDefinition) {
		// Lines follow a fixed order: header, severity, creation time, optional causing user's id,
		// code, optional device line, then each parameter indented two spaces in the map's
		// iteration order.
		StringBuilder b = new StringBuilder("Your Fenceline\u00ae Hub instance has detected the following event.\n");
		b.append("Severity: ").append(logEntry.getSeverity().name()).append("\n");
		appendCreatedAt(logEntry, b, notificationsDefinition);
		if (logEntry.getCausedBy() != null) {
			b.append("Caused by: ").append(logEntry.getCausedBy().getId()).append("\n");
		}
		b.append("Code: ").append(logEntry.getCode().name()).append("\n");
		appendDeviceIfPresent(logEntry, b);
		if (MapUtils.isNotEmpty(logEntry.getParams())) {
			b.append("Additional parameters:\n");
			logEntry.getParams().forEach((k, v) -> appendParam(b, k, v));
		}
		b.append("\n\nHave a nice day!\nYour Fenceline\u00ae Hub");
		return b.toString();
	}

	/**
	 * Any failure, such as a malformed UUID or no matching device making device null, is logged at
	 * debug level and only the device line is left out; the rest of the body is unaffected.
	 */
	public void appendDeviceIfPresent(LogEntry logEntry, StringBuilder b) {
		try {
			if (logEntry.getParams().containsKey("deviceId")) {
				UUID deviceId = UUID.fromString(logEntry.getParams().get("deviceId"));
				Device device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
		
				String deviceDesc = device.getFqdn() + " / " + device.getConnectionAddress();
				b.append("Device: ").append(deviceDesc).append("\n");
			}
		} catch (Exception e) {
			logger.debug("Unable to add details about device when generating notification message.", e);
		}
	}

	/**
	 * Writes one "  key: value" line and returns the same builder.
	 */
	public StringBuilder appendParam(StringBuilder b, String k, String v) {
		return b.append("  ").append(k).append(": ").append(v).append("\n");
	}

	/**
	 * The "Created at: " label is written before the try, so even the fallback path keeps it.
	 */
	public void appendCreatedAt(LogEntry logEntry, StringBuilder strBldr, EmailNotificationsDefinition notificationsDefinition) {
		strBldr.append("Created at: ");
		try {
			final ZonedDateTime time;
			// A null or empty timezone means UTC; an invalid zone id throws and ends in the catch,
			// which appends the raw Instant instead.
			if (StringUtils.isNotEmpty(notificationsDefinition.getTimezone())) {
				time = ZonedDateTime.ofInstant(logEntry.getCreatedAt(), ZoneId.of(notificationsDefinition.getTimezone()));
			} else {
				time = ZonedDateTime.ofInstant(logEntry.getCreatedAt(), ZoneId.of("UTC"));
			}
			// Localized formatters use the JVM's default locale; the pattern formatters print the
			// zone id through "VV".
			DateTimeFormatter formatter = getFormatter(notificationsDefinition.getDatetimeFormat());
			if (formatter != null) {
				formatter.formatTo(time, strBldr);
			} else {
				strBldr.append(time);
			}
		} catch (Exception e) {
			logger.debug("Cannot customise date output in notification message, falling to defaults.", e);
			strBldr.append(logEntry.getCreatedAt());
		}
		strBldr.append("\n");
	}

	/**
	 * "us" variants put the month before the day, "12h" ones use a 1-12 hour with an AM/PM marker,
	 * and "short" ones use a two-digit year.
	 */
	private static Map<String, DateTimeFormatter> getDefaultDateTimeFormatters() {
		HashMap<String, DateTimeFormatter> result = new HashMap<>(8);		
		// Short
		result.put("short12h", DateTimeFormatter.ofPattern("d/M/yy h:mm:ss a VV"));
		result.put("short24h", DateTimeFormatter.ofPattern("d/M/yy HH:mm:ss VV"));
		result.put("short12hus", DateTimeFormatter.ofPattern("M/d/yy h:mm:ss a VV"));
		result.put("short24hus", DateTimeFormatter.ofPattern("M/d/yy HH:mm:ss VV"));
		// Medium
		result.put("medium12h", DateTimeFormatter.ofPattern("yyyy-MM-dd h:mm:ss a VV"));
		result.put("medium24h", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss VV"));
		result.put("medium12hus", DateTimeFormatter.ofPattern("MM-dd-yyyy h:mm:ss a VV"));
		result.put("medium24hus", DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss VV"));
		// Using locale default in medium and long
		result.put("localizedMedium", DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM));
		result.put("localizedLong", DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG));
		return result;
	}
	
	private DateTimeFormatter getFormatter(String datetimeFormat) {
		return DATETIME_FORMATTERS.get(datetimeFormat);
	}

	@Override
	public void addLogEntry(MessageCode code, LogEntry.Severity severity) {
		// Null params become an empty map in the full overload.
		addLogEntry(code, severity, null);
	}
	
	@Override
	public LogEntry getById(UUID id) {
		// The entry is loaded before the access check; for unrestricted users a missing id returns
		// null.
		LogEntry logEntry = datastore.find(LogEntry.class).filter(Filters.eq("id", id)).first();
		
		final Pair<Boolean, Collection<Device>> allDevicesCurrentUserIsLimitedTo = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
		if (allDevicesCurrentUserIsLimitedTo.getLeft()) {
			return logEntry;
		}
		
		// For restricted users, a missing entry or one without a deviceId is always refused.
		String rawDeviceId = logEntry == null ? null : logEntry.getParams().get("deviceId");
		if (rawDeviceId != null && !rawDeviceId.isEmpty()) {
			// A deviceId that is not a valid UUID makes fromString throw IllegalArgumentException
			// instead of AuthorizationException.
			UUID deviceId = UUID.fromString(rawDeviceId);
			if (allDevicesCurrentUserIsLimitedTo.getRight().stream().anyMatch(d -> d.getId().equals(deviceId))) {
				return logEntry;
			}
		}
		throw new AuthorizationException("User not authorized to see this log entry");
	}

	@Override
	public List<LogEntry> getAll(Instant since, LogEntry.Severity severity, MessageCode code, String key, String value) {
		// Each non-null argument adds a filter and all filters must hold together.
		Query<LogEntry> query = datastore.find(LogEntry.class);
		if (since != null) {
			query.filter(Filters.gte("createdAt", since));
		}
		if (severity != null) {
			query.filter(Filters.eq("severity", severity));
		}
		if (code != null) {
			query.filter(Filters.eq("code", code));
		}
		// Key and value both non-blank match that exact parameter value; a key alone only requires
		// the parameter to exist; a value without a key is ignored.
		if (StringUtils.isNoneBlank(key, value)) {
			query.filter(Filters.eq("params." + key, value));
		} else if (StringUtils.isNotBlank(key)) {
			query.filter(Filters.exists("params." + key));
		}
		
		final Pair<Boolean, Collection<Device>> allDevicesCurrentUserIsLimitedTo = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
		addFilteringToLimitLogEntriesOnlyToAllowedDevices(query, allDevicesCurrentUserIsLimitedTo);

		// Newest entries come first.
		return query.iterator(new FindOptions().sort(Sort.descending("createdAt"))).toList();
	}
	
	@Override
	public long deleteOlderThan(Instant before) {
		// Manual deletion requires access to every device group; deleteOlderThanAutomatically
		// skips this check.
		if (!deviceGroupService.canCurrentUserAccessAllDeviceGroups()) {
			throw new AuthorizationException("User not authorized to delete log entries");
		}
		// The cutoff is recorded in the resulting log entry; the automatic path also adds
		// scheduled=true so the two can be told apart.
		return deleteOlderThan(before, ImmutableMap.of("before", before.toString()));
	}
	
	@Override
	public long deleteOlderThanAutomatically(Instant before) {
		return deleteOlderThan(before, ImmutableMap.of("before", before.toString(), "scheduled", "true"));
	}
	
	private long deleteOlderThan(Instant before, ImmutableMap<String,String> params) {
		// The cutoff is exclusive, and multi(true) removes every match rather than only the first.
		long deletedCount = datastore.find(LogEntry.class).filter(Filters.lt("createdAt", before))
			.delete(new DeleteOptions().multi(true))
			.getDeletedCount();
		
		// The deletion is logged only when something was removed; that new entry carries the
		// current time, so this call does not delete it, and it may trigger an email like any
		// other entry.
		if (deletedCount > 0) {
			addLogEntry(MessageCode.LOG_ENTRIES_DELETED, LogEntry.Severity.INFO, params);
		}
		return deletedCount;
	}
	
	@Override
	public int getNumberOfSshFailures(UUID deviceId, Instant since) {
		// Counts this device's SSH error entries at or after since; the long count is narrowed to
		// int.
		return (int)datastore.find(LogEntry.class).filter(
				Filters.eq("code", MessageCode.SSH_DEVICE_ERROR_OCCURRED),
				Filters.eq("params.deviceId", deviceId.toString()),
				Filters.gte("createdAt", since)).count();
	}

}
