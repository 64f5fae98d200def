// Stand-in for the host platform's class: a git operation of the developer portal as it goes from
// form to form: what it works on (the app, the rule type and rules), who runs it and against which
// repository, and the files it committed or pulled.
package kd.bos.devportal.business.git;

import java.util.ArrayList;
import java.util.List;

public class GitContext {
    public String bizAppId;
    public String type;
    public String operateKey;
    public String userName;
    public String gitUrl;
    public String repository;
    public String branch;
    public String rootPath;
    public List<String> ruleIds = new ArrayList<>();
    public List<String> files = new ArrayList<>();

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
