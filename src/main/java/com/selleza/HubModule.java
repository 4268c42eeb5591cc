/*
 * Wires the hub together for Guice. configure() turns every key of hub.properties into a @Named
 * String constant and binds each service interface to one implementation as a singleton. The
 * datastore provider takes the named mongoUri and mongoDatabase values and builds a Morphia
 * Datastore over a MongoDB client. That client's codec registry puts DurationCodec ahead of the
 * driver defaults. A system property can override a value only when its key is already in the
 * file.
 */
package com.selleza;

import com.selleza.services.AliasesService;
import com.selleza.services.AliasesServiceImpl;
import com.selleza.services.BeatService;
import com.selleza.services.BeatServiceImpl;
import com.selleza.services.ConfigService;
import com.selleza.services.ConfigServiceImpl;
import com.selleza.services.DeviceGroupService;
import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.DeviceService;
import com.selleza.services.DeviceServiceImpl;
import com.selleza.services.DeviceTagService;
import com.selleza.services.DeviceTagServiceImpl;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.DeviceTaskServiceImpl;
import com.selleza.services.DeviceUpdateService;
import com.selleza.services.DeviceUpdateServiceImpl;
import com.selleza.services.EmailService;
import com.selleza.services.EmailServiceImpl;
import com.selleza.services.LogService;
import com.selleza.services.LogServiceImpl;
import com.selleza.services.PingService;
import com.selleza.services.PingServiceImpl;
import com.selleza.services.ScheduledActionsService;
import com.selleza.services.ScheduledActionsServiceImpl;
import com.selleza.services.SettingsService;
import com.selleza.services.SettingsServiceImpl;
import com.selleza.services.SystemSettingsService;
import com.selleza.services.SystemSettingsServiceImpl;
import com.selleza.services.strategies.OpnsenseServiceActionStrategy;
import com.selleza.services.strategies.OpnsenseStatusCheckStrategy;
import com.selleza.services.strategies.ServiceActionStrategy;
import com.selleza.services.strategies.StatusCheckStrategy;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Names;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClients;

import dev.morphia.Datastore;
import dev.morphia.Morphia;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.UuidRepresentation;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistries;

/**
 * Binds the services and reads hub.properties, where a system property of the same name wins.
 */
public class HubModule extends AbstractModule {

    @Override
    protected void configure() {
        // Each key becomes a @Named String binding. This is how datastore() receives mongoUri and
        // mongoDatabase, so both keys must be present in hub.properties or injector creation
        // fails.
        Names.bindProperties(binder(), loadProperties());
        bindService(PingService.class, PingServiceImpl.class);
        bindService(BeatService.class, BeatServiceImpl.class);
        bindService(DeviceService.class, DeviceServiceImpl.class);
        bindService(DeviceUpdateService.class, DeviceUpdateServiceImpl.class);
        bindService(AliasesService.class, AliasesServiceImpl.class);
        bindService(SettingsService.class, SettingsServiceImpl.class);
        bindService(ScheduledActionsService.class, ScheduledActionsServiceImpl.class);
        bindService(DeviceTaskService.class, DeviceTaskServiceImpl.class);
        bindService(DeviceGroupService.class, DeviceGroupServiceImpl.class);
        bindService(ConfigService.class, ConfigServiceImpl.class);
        bindService(DeviceTagService.class, DeviceTagServiceImpl.class);
        bindService(SystemSettingsService.class, SystemSettingsServiceImpl.class);
        bindService(EmailService.class, EmailServiceImpl.class);
        bindService(LogService.class, LogServiceImpl.class);
        // The two strategy interfaces use the same singleton helper, so each resolves to its
        // Opnsense implementation.
        bindService(StatusCheckStrategy.class, OpnsenseStatusCheckStrategy.class);
        bindService(ServiceActionStrategy.class, OpnsenseServiceActionStrategy.class);
    }

    /**
     * Singleton scope means one instance per injector serves every injection point of the
     * interface, so any state an implementation keeps is shared.
     */
    private <T> void bindService(Class<T> service, Class<? extends T> implementation) {
        bind(service).to(implementation).in(Singleton.class);
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        // If hub.properties is missing from the classpath, the stream is null and load throws a
        // NullPointerException rather than the UncheckedIOException below.
        try (InputStream in = HubModule.class.getResourceAsStream("/hub.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so configure() and therefore injector creation
            // fail at startup.
            throw new UncheckedIOException(e);
        }
        // Only keys already in the file are looked up. With mongoUri=a in the file and
        // -DmongoUri=b on the command line, the bound value is b. A system property whose key is
        // not in the file is ignored.
        for (String key : properties.stringPropertyNames()) {
            properties.setProperty(key, System.getProperty(key, properties.getProperty(key)));
        }
        return properties;
    }

    /**
     * Every id is a UUID, stored in the standard representation. Intervals hold Durations, which
     * neither the driver nor Morphia can store, so the client gets a codec for them.
     */
    @Provides
    @Singleton
    Datastore datastore(@Named("mongoUri") String mongoUri, @Named("mongoDatabase") String mongoDatabase) {
        // The connection string supplies hosts and options. fromRegistries searches its registries
        // in order, so a Duration finds DurationCodec before the default registry is consulted.
        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(mongoUri))
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .codecRegistry(CodecRegistries.fromRegistries(
                        CodecRegistries.fromCodecs(new DurationCodec()),
                        MongoClientSettings.getDefaultCodecRegistry()))
                .build();
        // Because the provider is a singleton, only one MongoClient is created per injector.
        Datastore datastore = Morphia.createDatastore(MongoClients.create(settings), mongoDatabase);
        // Registers every entity class in com.selleza.storage.entities with the mapper when the
        // datastore is built.
        datastore.getMapper().mapPackage("com.selleza.storage.entities");
        return datastore;
    }

    /**
     * Stores a Duration as its ISO-8601 text, e.g. "PT1H".
     */
    static class DurationCodec implements Codec<Duration> {
        @Override
        public void encode(BsonWriter writer, Duration value, EncoderContext encoderContext) {
            // Duration.toString gives ISO-8601 text, e.g. Duration.ofMinutes(90) becomes
            // "PT1H30M". Duration.parse reads that form back unchanged.
            writer.writeString(value.toString());
        }

        @Override
        public Duration decode(BsonReader reader, DecoderContext decoderContext) {
            // A stored value that is not a BSON string makes readString throw. Text that is not
            // ISO-8601 makes parse throw a DateTimeParseException.
            return Duration.parse(reader.readString());
        }

        @Override
        public Class<Duration> getEncoderClass() {
            // The registry matches this codec to values by this class.
            return Duration.class;
        }
    }
}
