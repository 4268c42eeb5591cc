/*
 * Groups four Duration settings that are embedded in a stored document without a discriminator.
 * Code in this package can create an empty instance and fill it through the package-level setters,
 * while code elsewhere supplies all four values through the public constructor or the builder.
 */
package com.selleza.storage.entities;

import com.selleza.services.valdation.GlobalSettings;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;
import java.time.Duration;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter(AccessLevel.PACKAGE)
@ToString
@EqualsAndHashCode
@Builder
@Embedded(useDiscriminator = false)
public class Intervals {
    public static final String CONFIG_UPDATE_PROP = "configUpdate";
    public static final String RRD_UPDATE_PROP = "rrdUpdate";
    public static final String UPDATES_CHECK_PROP = "updatesCheck";
    public static final String STATUS_CHECK_PROP = "statusCheck";

    /**
     * Null is rejected only when validation runs with the GlobalSettings group, and other groups
     * leave these fields unchecked.
     */
    @NotNull(groups = GlobalSettings.class)
    Duration configUpdate;
    @NotNull(groups = GlobalSettings.class)
    Duration rrdUpdate;
    @NotNull(groups = GlobalSettings.class)
    Duration updatesCheck;
    @NotNull(groups = GlobalSettings.class)
    Duration statusCheck;

    Intervals() {
    }

    /**
     * Built from the constants so the names stay equal to the field names and match the parameter
     * order.
     */
    @ConstructorProperties({ CONFIG_UPDATE_PROP, RRD_UPDATE_PROP, UPDATES_CHECK_PROP, STATUS_CHECK_PROP })
    public Intervals(Duration configUpdate, Duration rrdUpdate, Duration updatesCheck, Duration statusCheck) {
        this.configUpdate = configUpdate;
        this.rrdUpdate = rrdUpdate;
        this.updatesCheck = updatesCheck;
        this.statusCheck = statusCheck;
    }

}
