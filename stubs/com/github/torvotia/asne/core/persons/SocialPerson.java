// Stands in for the social-network person of the ASNE library (asne-core's SocialPerson, which no registry here
// serves): who a user is on a social network, as the sign-in hands it over.
package com.github.torvotia.asne.core.persons;

public class SocialPerson {
    public String id;
    public String name;
    public String avatarURL;
    public String profileURL;
    public String email;

    public SocialPerson() {
    }
}
