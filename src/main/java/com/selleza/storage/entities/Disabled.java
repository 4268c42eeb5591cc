/*
 * Holds six on/off flags that are embedded in a Morphia-stored document without a class
 * discriminator. Setters are private, so code outside this class sets values only through the
 * builder or the all-args constructor.
 */
package com.selleza.storage.entities;

import com.selleza.services.valdation.GlobalSettings;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok orders all-args parameters by field declaration order, so these names must follow that
 * same order; reordering fields alone would bind values to the wrong property names.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "configUpdates", "rrdUpdates",
                "versionAndUpdateChecks", "systemUpdates", "statusChecks", "firewallUpdates" })))
@NoArgsConstructor
@Getter
@Setter(AccessLevel.PRIVATE)
@ToString
@EqualsAndHashCode
@Builder
@Embedded(useDiscriminator = false)
public class Disabled {
    // Each constant equals its field's name, so code can refer to the property by string.
    public static final String CONFIG_UPDATES_PROP = "configUpdates";
    public static final String RRD_UPDATES_PROP = "rrdUpdates";
    public static final String VERSION_AND_UPDATE_CHECKS_PROP = "versionAndUpdateChecks";
    public static final String SYSTEM_UPDATES_PROP = "systemUpdates";
    public static final String STATUS_CHECKS_PROP = "statusChecks";
    public static final String FIREWALL_UPDATES_PROP = "firewallUpdates";
    @NotNull(groups = GlobalSettings.class)
    boolean configUpdates;
    @NotNull(groups = GlobalSettings.class)
    boolean rrdUpdates;
    @NotNull(groups = GlobalSettings.class)
    boolean versionAndUpdateChecks;
    @NotNull(groups = GlobalSettings.class)
    boolean systemUpdates;
    @NotNull(groups = GlobalSettings.class)
    boolean statusChecks;
    @NotNull(groups = GlobalSettings.class)
    boolean firewallUpdates;
}
