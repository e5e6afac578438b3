package biz.teldeno.webmetrics.core.security;

/**
 * A user's name and email address as the home API holds them.
 */
public class ContactInfo {

    private String firstName;
    private String lastName;
    /**
     * The fields stay null until set. Nothing here checks the email's form or joins the first and
     * last names.
     */
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
