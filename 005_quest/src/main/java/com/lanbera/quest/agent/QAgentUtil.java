package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Styles the Search Agent components from the settings. A component is looked up by its name:
 * "&lt;name&gt;.text", ".icon", ".toolTip", ".font", ".foreground" and ".background". A key the
 * settings do not hold is taken from the messages bundle, which holds the default texts and
 * icons. Icons are resources, relative to this package unless they start with "/"; fonts are
 * given as for Font.decode ("Dialog-BOLD-12"), colours as for Color.decode ("#RRGGBB").
 */
public class QAgentUtil {

    public static void applyProperties(Component c, PropertySource properties) {
        String name = c.getName();
        if (name == null)
            return;

        String text = getValue(name + ".text", properties);
        if (text != null) {
            if (c instanceof JLabel)
                ((JLabel) c).setText(text);
            else if (c instanceof AbstractButton)
                ((AbstractButton) c).setText(text);
        }

        String icon = getValue(name + ".icon", properties);
        if (icon != null) {
            URL url = QAgentUtil.class.getResource(icon);
            if (url != null) {
                Icon image = new ImageIcon(url);
                if (c instanceof JLabel)
                    ((JLabel) c).setIcon(image);
                else if (c instanceof AbstractButton)
                    ((AbstractButton) c).setIcon(image);
            }
        }

        String toolTip = getValue(name + ".toolTip", properties);
        if (toolTip != null && c instanceof JComponent)
            ((JComponent) c).setToolTipText(toolTip);

        String font = getValue(name + ".font", properties);
        if (font != null)
            c.setFont(Font.decode(font));

        String foreground = getValue(name + ".foreground", properties);
        if (foreground != null)
            c.setForeground(Color.decode(foreground));

        String background = getValue(name + ".background", properties);
        if (background != null)
            c.setBackground(Color.decode(background));
    }

    public static void applyConfig(Component c, PropertySource config) {
        applyProperties(c, config);
    }

    public static void setupComponent(Component c, PropertySource context) {
        applyProperties(c, context);
    }

    private static String getValue(String key, PropertySource properties) {
        String value = null;
        if (properties != null)
            value = properties.getProperty(key);
        if (value == null)
            value = Messages.findMessage(key);
        return value;
    }
}
