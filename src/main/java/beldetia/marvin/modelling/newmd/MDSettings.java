package beldetia.marvin.modelling.newmd;

/**
 * The settings of a molecular dynamics run. coolInternals: MD cools the bonds and bond angles;
 * naturals: with their non-redundant set (else with all angles, redundant).
 */
public class MDSettings {

    private int forceFieldType = 0;
    private boolean naturals = true;
    private boolean coolInternals = true;
    private double stepSize = 0.5;
    private double temperature = 300;
    private double thermostatTimeConstant = 10;

    /** @param type 2 for MMFF94, 0 for Dreiding */
    public void setForceFieldType(int type) {
        forceFieldType = type;
    }

    public int getForceFieldType() {
        return forceFieldType;
    }

    public void setNaturals(boolean naturals) {
        this.naturals = naturals;
    }

    public boolean isNaturals() {
        return naturals;
    }

    public void setCoolInternals(boolean coolInternals) {
        this.coolInternals = coolInternals;
    }

    public boolean isCoolInternals() {
        return coolInternals;
    }

    /** @param stepSize the time step in femtoseconds */
    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    public double getStepSize() {
        return stepSize;
    }

    /** @param temperature the temperature in kelvin */
    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getTemperature() {
        return temperature;
    }

    /** @param tau the coupling time of the thermostat in femtoseconds */
    public void setThermostatTimeConstant(double tau) {
        thermostatTimeConstant = tau;
    }

    public double getThermostatTimeConstant() {
        return thermostatTimeConstant;
    }

    /** Returns the thermostat: 1, velocity rescaling towards the temperature (Berendsen). */
    public int getThermostat() {
        return 1;
    }
}
