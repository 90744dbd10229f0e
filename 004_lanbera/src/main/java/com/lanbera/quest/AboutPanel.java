/*
 * Builds an about panel that shows a logo image above a read-only text area giving the program
 * name, version, build number and license status. The constructor loads the logo through
 * loadImage, composes the text from ProgramConfig, lays out the components, and only then matches
 * the text area's background to the panel. loadImage returns null whenever the resource is
 * missing, cannot be read or is empty, and the label then simply has no icon.
 */
package com.lanbera.quest;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class AboutPanel extends JPanel {
    JLabel logoLabel = new JLabel();
    ImageIcon logoIcon;
    BorderLayout layout = new BorderLayout();
    JTextArea infoText = new JTextArea();

    public AboutPanel() {
        super();
        logoIcon = loadImage("/resource/logo.gif");

        // A null icon leaves the label empty, and the panel still shows the text.
        if (logoIcon != null) {
            logoLabel.setIcon(logoIcon);
        }

        logoLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        logoLabel.setHorizontalAlignment(SwingConstants.CENTER);

        StringBuffer b = new StringBuffer();

        b.append(ProgramConfig.getProgramName() + " "
                + ProgramConfig.getProgramVersion() + " (Build: "
                + ProgramConfig.getBuildNumber() + ")" + "\n");

        // An unregistered license shows "UNREGISTERED". A registered one with a null or empty
        // licensee shows "REGISTERED"; otherwise the trimmed licensee follows "Licensed to: ".
        if (!ProgramConfig.getLicense().isRegistered()) {
            b.append("UNREGISTERED");
        } else {
            String licensedTo = ProgramConfig.getLicense().getLicensee();

            if (licensedTo == null || licensedTo.length() == 0) {
                b.append("REGISTERED");
            } else {
                b.append("Licensed to: ");
                b.append(licensedTo.trim());
            }
        }

        infoText.setText(b.toString());

        try {
            layoutComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs after layout so the read-only text area takes the panel's background.
        infoText.setBackground(getBackground());
    }

    void layoutComponents() throws Exception {
        setLayout(layout);
        // Four rows fix the height of the south region; the logo fills the center.
        infoText.setRows(4);
        infoText.setEditable(false);
        add(logoLabel, BorderLayout.CENTER);
        add(infoText, BorderLayout.SOUTH);
    }

    /**
     * Copies the resource stream into a byte buffer and builds the icon from those bytes; a null
     * stream, an IOException or zero bytes all yield null.
     */
    ImageIcon loadImage(String imageURL) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream is = null;

        try {
            is = ProgramConfig.openResource(imageURL);

            if (is == null) {
                return null;
            }

            int b;

            // Reads one byte at a time until read() returns -1 at end of stream.
            do {
                b = is.read();

                if (b == -1) {
                    break;
                }

                output.write(b);
            } while (true);
        } catch (IOException eIO) {
            return null;
        } finally {
            // is is non-null only after openResource succeeded, so close runs on every exit after
            // that point, and a close failure is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException eClose) {
                    // nothing more to do with the stream
                }
            }
        }

        byte[] imageData = output.toByteArray();

        if (imageData == null || imageData.length == 0) {
            return null;
        } else {
            return new ImageIcon(imageData);
        }
    }
}
