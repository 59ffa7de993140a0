// Stand-in for the host's Controller entity: what the sync engine reads to connect, and its cascaded config.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.Dev;

@Entity
public class Controller extends Dev {
    @OneToOne(mappedBy = "controller", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private ControllerConfig controllerConfig;
    private String address;
    private Integer port;
    private Boolean disableEncryption;
    private String username;
    private String password;

    public Controller() {
        controllerConfig = new ControllerConfig();
        controllerConfig.setController(this);
    }

    public ControllerConfig getControllerConfig() { return controllerConfig; }
    public void setControllerConfig(ControllerConfig controllerConfig) { this.controllerConfig = controllerConfig; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }

    public Boolean getDisableEncryption() { return disableEncryption; }
    public void setDisableEncryption(Boolean disableEncryption) { this.disableEncryption = disableEncryption; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
