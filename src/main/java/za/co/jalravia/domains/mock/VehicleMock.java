/*
 * Builds a fixed set of eight sample Vehicle objects, each given a current VehicleStatusEvent
 * whose text is "Stopped", and returns them as a fresh list. No state is kept between calls. Each
 * call constructs new objects, and every Date argument is created at call time, so two calls give
 * matching data with different timestamps. The numeric fields follow a simple per-vehicle pattern,
 * which makes the entries easy to tell apart.
 */
package za.co.jalravia.domains.mock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.domains.VehicleStatusEvent;

public class VehicleMock {

    /**
     * Returns a new mutable list holding ids 1 through 8 in insertion order, so a caller can
     * change it without affecting later calls.
     */
    public List<Vehicle> GetVehicles () {

        List<Vehicle> results = new ArrayList<Vehicle>();

        // Most vehicles follow one pattern: id n, 100n as the second value, and n as the sixth,
        // seventh, tenth and eleventh values. This first vehicle breaks it with 100.0 in the tenth
        // and eleventh places. Every vehicle passes 4.0 as the twelfth value and an empty string
        // last.
        Vehicle vehicleOne = new Vehicle(
                1L,
                100.0,
                "A Person",
                "ABC 123 GP",
                "Some where",
                1.0,
                1.0,
                new Date(),
                "This is the status String",
                100.0,
                100.0,
                4.0,
                ""
        );

        // The status is set after construction. Its first two values step by one per vehicle, from
        // 20.0 and -33.0 here up to 27.0 and -26.0 for the eighth, so no two samples share them.
        vehicleOne.setCurrentStatus(new VehicleStatusEvent(
                20.0,
                -33.0,
                new Date(),
                "Stopped",
                0.0,
                0.0,
                "",
                4.0
        ));

        // Each vehicle is added right after its status is set, which keeps the list order equal to
        // id order.
        results.add(vehicleOne);

        // From the second vehicle on the pattern holds: id 2 gives 200.0, and 2.0 in each of the
        // four matching places.
        Vehicle vehicleTwo = new Vehicle(
                2L,
                200.0,
                "TheJeep",
                "The Jeep GP",
                "Some where",
                2.0,
                2.0,
                new Date(),
                "This is the status String",
                2.0,
                2.0,
                4.0,
                ""
        );

        vehicleTwo.setCurrentStatus(new VehicleStatusEvent(
                21.0,
                -32.0,
                new Date(),
                "Stopped",
                0.0,
                0.0,
                "",
                4.0
        ));

        results.add(vehicleTwo);

        // This registration text keeps a trailing space, so any exact string comparison against it
        // has to include that space.
        Vehicle vehicleThree = new Vehicle(
                3L,
                300.0,
                "Carl's Car",
                "CC 444 444 ",
                "Some where",
                3.0,
                3.0,
                new Date(),
                "This is the status String",
                3.0,
                3.0,
                4.0,
                ""
        );

        vehicleThree.setCurrentStatus(new VehicleStatusEvent(
                22.0,
                -31.0,
                new Date(),
                "Stopped",
                0.0,
                0.0,
                "",
                4.0
        ));
        results.add(vehicleThree);

        Vehicle vehicleFour = new Vehicle(
                4L,
                400.0,
                "Denny Beamer",
                "ND 98765",
                "Some where",
                4.0,
                4.0,
                new Date(),
                "This is the status String",
                4.0,
                4.0,
                4.0,
                ""
        );

        vehicleFour.setCurrentStatus(new VehicleStatusEvent(
                23.0,
                -30.0,
                new Date(),
                "Stopped",
                0.0,
                0.0,
                "",
                4.0
        ));

        results.add(vehicleFour);

        Vehicle vehicleFive = new Vehicle(
                5L,
                500.0,
                "Eddi Elize",
                "AB 123 GP",
                "Some where",
                5.0,
                5.0,
                new Date(),
                "This is the status String",
                5.0,
                5.0,
                4.0,
                ""
        );

        vehicleFive.setCurrentStatus(new VehicleStatusEvent(
                24.0,
                -29.0,
                new Date(),
                "Stopped",
                0.0,
                0.0,
                "",
                4.0
        ));

        results.add(vehicleFive);

        Vehicle vehicleSix = new Vehicle(
                6L,
                600.0,
                "Ferrari Red",
                "Hott GP",
                "Some where",
                6.0,
                6.0,
                new Date(),
                "This is the status String",
                6.0,
                6.0,
                4.0,
                ""
        );

        vehicleSix.setCurrentStatus(new VehicleStatusEvent(
                25.0,
                -28.0,
                new Date(),
                "Stopped",
                0.0,
                0.0,
                "",
                4.0
        ));
        results.add(vehicleSix);

        Vehicle vehicleSeven = new Vehicle(
                7L,
                700.0,
                "MyCar white",
                "54321 NC",
                "Some where",
                7.0,
                7.0,
                new Date(),
                "This is the status String",
                7.0,
                7.0,
                4.0,
                ""
        );

        vehicleSeven.setCurrentStatus(new VehicleStatusEvent(
                26.0,
                -27.0,
                new Date(),
                "Stopped",
                0.0,
                0.0,
                "",
                4.0
        ));
        results.add(vehicleSeven);

        Vehicle vehicleEight = new Vehicle(
                8L,
                800.0,
                "Wifemobile",
                "CT 12344",
                "Some where",
                8.0,
                8.0,
                new Date(),
                "This is the status String",
                8.0,
                8.0,
                4.0,
                ""
        );

        vehicleEight.setCurrentStatus(new VehicleStatusEvent(
                27.0,
                -26.0,
                new Date(),
                "Stopped",
                0.0,
                0.0,
                "",
                4.0
        ));
        results.add(vehicleEight);

        // The list always holds exactly eight entries.
        return results;
    }

}
