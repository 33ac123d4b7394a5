package ee.renteren.nativeapp
