/*
 * Bundles three values into one Serializable object so they can be passed whole wherever Android
 * accepts a Serializable value. The constructor sets them, and the getters only read them.
 */
package com.zendavio.basebookingapp.tools;

import com.zendavio.basebookingapp.activities.StartEndReservationActivity;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Hands the reservation, the command (start or end) and the questions to ask to QuestionActivity.
 */
public class QuestionActivityDataWrapper implements Serializable {

    private Reservation reservation;
    private StartEndReservationActivity.Command command;
    /**
     * Serializing the wrapper also serializes this list and every definition in it.
     */
    private ArrayList<QuestionDefinition> questionDefinitionArrayList;

    /**
     * The list is kept as given, not copied, so later changes the caller makes to it show through
     * getQuestionDefinitionArrayList.
     */
    public QuestionActivityDataWrapper(Reservation reservation, StartEndReservationActivity.Command command,
                                       ArrayList<QuestionDefinition> questionDefinitionArrayList) {
        this.reservation = reservation;
        this.command = command;
        this.questionDefinitionArrayList = questionDefinitionArrayList;
    }

    public Reservation getReservation() {
        return reservation;
    }

    public StartEndReservationActivity.Command getCommand() {
        return command;
    }

    public ArrayList<QuestionDefinition> getQuestionDefinitionArrayList() {
        return questionDefinitionArrayList;
    }
}
