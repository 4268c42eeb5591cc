package com.selleza.services.dto;

import com.selleza.storage.entities.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A device's config with what the status checks need parsed out of its XML.
 */
@Getter
public class RichConfig {
    // The OpenVPN instances, named as the status parsers key them: "server1", "client2"
    private final List<String> vpnConfigs;

    private RichConfig(List<String> vpnConfigs) {
        this.vpnConfigs = vpnConfigs;
    }

    /**
     * Throws when the content is not XML.
     */
    public static RichConfig apply(Config config) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(config.getContent().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException("The config is not valid XML.", e);
        }
        List<String> vpnConfigs = new ArrayList<>();
        for (String type : List.of("server", "client")) {
            NodeList entries = document.getElementsByTagName("openvpn-" + type);
            for (int i = 0; i < entries.getLength(); i++) {
                NodeList vpnid = ((Element) entries.item(i)).getElementsByTagName("vpnid");
                vpnConfigs.add(type + (vpnid.getLength() > 0 ? vpnid.item(0).getTextContent().trim() : ""));
            }
        }
        return new RichConfig(vpnConfigs);
    }
}
