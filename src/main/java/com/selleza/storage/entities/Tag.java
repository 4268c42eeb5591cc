package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The slug is the value in lower case, so "Web" and "web" count as one tag.
 */
@Embedded(useDiscriminator = false)
@Getter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class Tag {
    private String value;
    private String slug;

    public Tag(String value) {
        this.value = value;
        this.slug = value.toLowerCase();
    }
}
