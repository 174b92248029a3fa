package com.belrazo.binder.model.vo;

/**
 * A contact to add: its email and name. Fields left null are not sent.
 */
public class UserContactVO {
    private String email;
    private String firstName;
    private String lastName;

    public UserContactVO(String email, String firstName, String lastName) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
