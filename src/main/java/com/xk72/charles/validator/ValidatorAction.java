package com.xk72.charles.validator;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;

/**
 * Validates the responses in the selected nodes: the results, a session of their own, are handed
 * over at once and filled in as each is validated, away from the event thread.
 */
public class ValidatorAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final Supplier<ModelNode[]> selection;
    private final Consumer<ValidatorSession> results;

    /**
     * @param selection the selected nodes
     * @param results shows the session of the results
     */
    public ValidatorAction(Supplier<ModelNode[]> selection, Consumer<ValidatorSession> results) {
        super("Validate");
        this.selection = selection;
        this.results = results;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The service address is read on each click, so a changed setting applies to the next
        // validation.
        Validator validator = new Validator(CharlesContext.getInstance().getConfiguration().getToolConfiguration(ValidatorConfiguration.class).getServiceURL());
        ValidatorSession session = validator.prepare(selection.get());
        // The session is handed over before any result is validated, so the results show at once
        // and fill in.
        results.accept(session);
        // Each click starts a thread of its own. As a daemon, it doesn't keep the program running
        // at exit.
        Thread thread = new Thread(() -> validator.validate(session), "Validator");
        thread.setDaemon(true);
        thread.start();
    }
}
