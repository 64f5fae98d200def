// Stand-in for the host platform's enum: the kinds of client a user signs in from.
package kd.bos.login;

public enum LoginClientEnum {
    WEB("web", "Web"), MOBILE("mobile", "Mobile");

    private final String value;
    private final String desc;

    LoginClientEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /** The client with the value, or null. */
    public static LoginClientEnum getLoginClientByValue(String value) {
        for (LoginClientEnum client : values()) {
            if (client.value.equalsIgnoreCase(String.valueOf(value))) {
                return client;
            }
        }
        return null;
    }
}
