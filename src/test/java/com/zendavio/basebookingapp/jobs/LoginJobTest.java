package com.zendavio.basebookingapp.jobs;

import com.zendavio.basebookingapp.Screens;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends Screens {

    @Test
    public void logInReachesTheMap() {
        LoginActivity login = chooseProvider("demo");
        MainActivity main = logIn(login, "anna", "anna-secret");
        waitUntil("the map", () -> texts(main).length() > 0);
        System.out.println(texts(main));
    }
}
