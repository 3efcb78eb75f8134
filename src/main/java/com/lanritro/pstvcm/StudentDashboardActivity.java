/*
 * Shows the student dashboard layout and opens StudentLibraryActivity when the library card is
 * tapped.
 */
package com.lanritro.pstvcm;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;

public class StudentDashboardActivity extends AppCompatActivity {

    private MaterialCardView cardLibrary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_dashboard);

        cardLibrary = findViewById(R.id.cardLibrary);

        // Each tap starts a new StudentLibraryActivity without flags, and the dashboard stays
        // underneath it in the back stack.
        cardLibrary.setOnClickListener(v -> {
            Intent intent = new Intent(StudentDashboardActivity.this,
                    StudentLibraryActivity.class);
            startActivity(intent);
        });
    }
}
