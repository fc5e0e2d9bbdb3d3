/* Greeter: says hello */
@include('Helper')
var Greeter = {
  // greets by name
  sayHello: function (name) {
    Calderen.logger.debug('sayHello ' + name);
    return Helper.format('Greeter says hello') + " " + name;
  }
};
