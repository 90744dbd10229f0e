/*
 * Lays out a ProfileSettingsPanel above a button row with Back on the left and Next on the right,
 * inside a 10-pixel empty border.
 */
package com.lanbera.quest;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WizardPanel extends JPanel {

    BorderLayout layout = new BorderLayout();
    JPanel buttonPanel = new JPanel();
    ProfileSettingsPanel pageView = new ProfileSettingsPanel();
    BorderLayout buttonLayout = new BorderLayout();
    JButton backButton = new JButton();
    JButton nextButton = new JButton();

    public WizardPanel() {
        super();

        try {
            layoutComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Before the panel is placed in a window, windowForComponent returns null here, so
        // addNotify sets the parent frame again.
        pageView.setParentFrame((Frame) SwingUtilities.windowForComponent(this));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    @Override
    public void addNotify() {
        super.addNotify();
        Window window = SwingUtilities.windowForComponent(this);
        if (window instanceof Frame) {
            pageView.setParentFrame((Frame) window);
        }
    }

    void layoutComponents() throws Exception {
        setLayout(layout);
        buttonPanel.setLayout(buttonLayout);
        backButton.setLabel("< Back");
        nextButton.setLabel("Next >");
        add(pageView, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(backButton, BorderLayout.WEST);
        buttonPanel.add(nextButton, BorderLayout.EAST);
    }
}
