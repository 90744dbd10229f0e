/*
 * Adapts ActionListener to an ActionHandler by passing each action event straight to the handler
 * given at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener
{
   final ActionHandler handler;

   public void actionPerformed(ActionEvent e)
   {
      handler.handleAction(e);
   }

   ActionForwarder(ActionHandler handler)
   {
      this.handler = handler;
   }
}
