package at.brisabex.vortex.model;

import java.util.regex.Pattern;

public class Emoticon {
    private String regex;
    private String url;
    // compiled from regex when first used, not part of the JSON
    private transient Pattern pattern;

    public String getRegex()
    {
        return regex;
    }

    public String getUrl()
    {
        return url;
    }

    public Pattern getPattern()
    {
        return pattern;
    }

    public void setPattern(Pattern pattern)
    {
        this.pattern = pattern;
    }
}
